/*
 * Polls the player state and keeps injecting pause key presses into the activity until playback
 * stops or terminate is called. On flavors other than Android TV, it also injects stop once
 * another app has taken Fairplay. Each pass sleeps 50 ms and then checks the stop flag, which
 * other threads set under mutex.
 */
package com.apple.atve.lifecycle;

import com.apple.atve.generic.PlayerHelper;
import com.apple.atve.luna.Native;
import android.util.Log;

public class VideoShutDownThread extends Thread {

    private static final String TAG = "Lifecycle";
    private final BaseActivity mActivity;
    private final PlayerHelper mPlayerHelper;
    /**
     * Never reset once set, so after terminate the loop ends at its next check.
     */
    private volatile boolean mIsActivityStopping = false;
    private volatile boolean mIsAnotherAppUsingFairplay = false;
    private final Object mutex = new Object();

    public VideoShutDownThread (BaseActivity activity,
        PlayerHelper playerHelper) {

        mActivity = activity;
        mPlayerHelper = playerHelper;
    }

    public void terminate () {

        synchronized (mutex) {
            mIsActivityStopping = true;
        }
    }

    public void setIsAnotherAppUsingFairplay () {

        mIsAnotherAppUsingFairplay = true;
    }

    @Override
    public void run () {

        checkAudioStateAndPause();

        Log.d(TAG, "Video is already paused. Thread is shutting down by itself");
        terminate();

    }

    private boolean isPlaybackInProgress () {

        int playerState = mPlayerHelper.getPlayerState();
        Log.d(TAG, "Player State: " + playerState);
        // Pre-playing, playing and seeking count as active playback
        return playerState == Native.PLAYER_STATE_PRE_PLAYING ||
                playerState == Native.PLAYER_STATE_PLAYING ||
                playerState == Native.PLAYER_STATE_SEEKING;
    }

    private void checkAudioStateAndPause () {

        Log.d(TAG, "checkAudioStateAndPause Enter");

        // When playback is not active at the start, no events are sent.
        while (isPlaybackInProgress()) {

            Log.d(TAG, "Injecting Pause Event");
            mActivity.injectPauseEvent();

            if (!ProductFlavor.isAndroidTv() && mIsAnotherAppUsingFairplay) {
                Log.d(TAG, "Injecting Stop Event");
                mActivity.injectStopEvent();
            }

            try {
                // Gives the player 50 ms to react before its state is read again; an interrupt is
                // only logged and the loop goes on.
                Thread.sleep(50);
            }
            catch (Exception e) {
                Log.e(TAG, "Error in sleep in pauseVideo");
            }

            synchronized (mutex) {
                // Checked after the sleep, so a pass that has already started still sends its
                // events first.
                if (mIsActivityStopping) {
                    Log.d(TAG, "We sent a Pause Event and Waited. But not looping because we are terminated.");
                    break;
                }
            }

        }

        Log.d(TAG, "checkAudioStateAndPause Exit. isPlaybackInProgress: " + isPlaybackInProgress());
    }
}
