/*
 * Lets a native media pipeline, through MediaRenderInterface, drive Android: a streamed
 * AudioTrack, placement of the video SurfaceView, decoder lookup, audio focus and a media session.
 * getInstance builds the one shared instance, and audioSetup must create the track before the
 * write, play, pause, flush and timestamp calls do anything; most of these return early or report
 * defaults while no track exists. Three shared counters tie the audio calls together. Writes add
 * to the frames-written count, flush and setup resync it to the playback head, and the level and
 * timestamp readings compare against it and the last accepted position. Video calls post to the UI
 * thread, store resolution, window or blacking, then recompute the surface margins.
 */
package com.apple.atve.generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.session.PlaybackState;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.apple.atve.luna.MediaRenderInterface;
import device.HdmiBroadcastReceiver;
import logging.Logger;
import app.luna.MediaSessionBridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@Keep
public class PlayerHelper implements MediaRenderInterface {
    private static final String TAG = "PlayerHelper";

    /**
     * Created by the first getInstance call and reused for the rest of the process.
     */
    private static PlayerHelper sPlayerHelperSingleton;
    /**
     * One AudioTimestamp is reused for every reading, so audioGetTimestamp hands callers an object
     * that later calls overwrite.
     */
    private AudioTimestamp mTimestamp;
    /**
     * Null when the reflective lookup in the constructor finds no getLatency method; forced
     * timestamps then skip the latency correction.
     */
    private Method mGetLatencyMethod;
    /**
     * Duration of the current track's buffer in ms, set by audioSetup and subtracted in forced
     * timestamps; teardown resets it to 0.
     */
    private int mBufferCapacityMs;
    private Point mVideoResolution;
    private Rect mVideoWindow;
    /**
     * Held weakly, so the singleton does not by itself keep the activity reachable.
     */
    private WeakReference<Activity> mMainActivity;
    private SurfaceView mSurfaceView;
    private HdmiBroadcastReceiver mBroadcastReceiver;
    private boolean mSurfaceDestroyed = false;
    private MediaSessionBridge mLunaMediaSession = null;
    /**
     * Frames handed to the track, counted from the head position read at setup or flush, so
     * written minus head gives the queued frames.
     */
    private int mNumFramesWritten = 0;
    /**
     * Bytes per frame: 2 * channels for 16-bit PCM, and 1 for AC3/E-AC3 so that compressed writes
     * are counted in bytes.
     */
    private int mFrameSize = 0;
    /**
     * Session id of the last released track, passed to the next AudioTrack so that a replacement
     * keeps the same session; it starts at 0, which asks the framework to generate one.
     */
    private int mLastSessionId = 0;
    /**
     * The last accepted position and time: a new timestamp must pass both before getValidTimestamp
     * accepts it.
     */
    private long mLastValidPosition;
    private long mLastValidTimestamp;
    private PlaybackHeadPosition mAudioHeadPosition = null;
    private AudioTrack mAudioTrack = null;
    private boolean mVideoBlacked;
    /**
     * Starts true, before any focus request has been made.
     */
    private boolean mHasAudioFocus;
    /**
     * The same listener instance goes to requestAudioFocus and abandonAudioFocus, so the framework
     * can match the release to the request.
     */
    AudioManager.OnAudioFocusChangeListener m_afChangeListener;

    private PlayerHelper(SurfaceView surfaceView, Activity mainActivity) {
        mTimestamp = new AudioTimestamp();
        mGetLatencyMethod = null;
        mBufferCapacityMs = 0;
        mLastValidPosition = 0;
        // Seeding with the construction time means only timestamps taken after it can be accepted.
        mLastValidTimestamp = System.nanoTime();
        mVideoWindow = null;
        mVideoResolution = null;
        mVideoBlacked = false;
        mLunaMediaSession = new MediaSessionBridge(mainActivity);
        // The media session reports STOPPED at position 0 until the first play or pause.
        mLunaMediaSession.updatePlaybackState(PlaybackState.STATE_STOPPED, 0);
        mHasAudioFocus = true;
        m_afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {

                // A permanent or transient loss clears the flag and only a full gain sets it;
                // every other focus change just gets logged.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    mHasAudioFocus = false;
                }
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    mHasAudioFocus = true;
                }
                Logger.debug("AudioFocus", "focusChange value " + focusChange);

            }
        };

        //get the latency method;
        try {
            // Resolved by reflection; a NoSuchMethodException leaves the field null.
            mGetLatencyMethod =
                    AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
        } catch (NoSuchMethodException e) {
            // no such method.
        }
    }

    /**
     * Pairs a head reading with a validity flag, so callers can branch on a failed read instead of
     * handling IllegalStateException.
     */
    private class PlaybackHeadPosition {
        int position;
        boolean valid;
    }

    private PlaybackHeadPosition audioGetPlaybackHeadPosition() {
        PlaybackHeadPosition playbackHeadPosition = new PlaybackHeadPosition();
        try {
            playbackHeadPosition.position = mAudioTrack.getPlaybackHeadPosition();
            playbackHeadPosition.valid = true;
        }
        // Catch exceptions from mAudioTrack.getPlaybackHeadPosition() and stop processing
        catch (IllegalStateException e) {
            Logger.error("AudioFocus", "IllegalStateException with mAudioTrack.getPlaybackHeadPosition()");
            playbackHeadPosition.position = 0;
            playbackHeadPosition.valid = false;
        }
        return playbackHeadPosition;
    }

    /**
     * Returns the byte size for bufferSizeInMs of audio. Unhandled encodings get a fixed 16384
     * bytes.
     */
    private int calculateBufferSize(AudioFormat audioFormat, int channelCount, int bufferSizeInMs) {

        int bufferSize = 0;
        switch (audioFormat.getEncoding()) {
            case AudioFormat.ENCODING_PCM_16BIT: {
                // capacity = channelCount * number of MS needed * sample count per second / 1000
                // because each data element is 16 bits, number of sample count must be divided by
                // 2, hence multiply by 2.

                // How many bytes in a frame (1 frame = 1 sample for mono channel and 2 samples for
                // stereo channel etc...)
                int frameSizeBytes = 2 * channelCount;
                // 16-bit stereo at 48000 Hz for 300 ms: frameSizeBytes = 4, then
                // 300*48000*2*2/1000 = 57600, (57600+3)/4 = 14400 frames, times 4 = 57600 bytes.
                bufferSize = frameSizeBytes *
                        ((bufferSizeInMs
                                * audioFormat.getSampleRate()
                                * channelCount
                                * 2
                                / 1000
                                + frameSizeBytes - 1)  // round up to a whole frame
                                / frameSizeBytes);
                break;
            }
            // Treats one byte per sample period: 300 ms at 48000 Hz gives 14400, rounded up to 15
            // * 1024 = 15360 bytes.
            case AudioFormat.ENCODING_AC3:
            case AudioFormat.ENCODING_E_AC3: {
                // round up to a multiple of 1024 bytes
                bufferSize = 1024
                        * ((bufferSizeInMs
                        * audioFormat.getSampleRate()
                        / 1000 + 1023) / 1024);
                break;
            }
            default: {
                Logger.warn("audio", "Capacity is 16KB for unhandled encoding type: " + audioFormat.getEncoding());
                bufferSize = 16384;
                break;
            }
        }

        return bufferSize;
    }

    /**
     * Inverse of calculateBufferSize, applied to the size actually used: 57600 bytes of 16-bit
     * stereo at 48000 Hz gives 57600*1000/(4*48000) = 300 ms, and 15360 AC3 bytes at 48000 Hz
     * gives 320 ms. Unhandled encodings report 0, so no capacity offset applies.
     */
    private int getBufferCapacityInMs(AudioFormat audioFormat, int channelCount, int bufferCapacity) {

        int bufferInMs = 0;
        switch (audioFormat.getEncoding()) {
            case AudioFormat.ENCODING_PCM_16BIT: {
                // How many bytes in a frame (1 frame = 1 sample for mono channel and 2 samples for
                // stereo channel etc...)
                int frameSize = 2 * channelCount;

                // bytes / bytes per frame / frames per second = duration
                bufferInMs = bufferCapacity * 1000 / (frameSize * audioFormat.getSampleRate());
                break;
            }
            case AudioFormat.ENCODING_AC3:
            case AudioFormat.ENCODING_E_AC3: {
                bufferInMs = bufferCapacity * 1000 / audioFormat.getSampleRate();
                break;
            }

            default: {
                Logger.warn("audio", "Capacity is 0 for unhandled encoding type: " + audioFormat.getEncoding());
                bufferInMs = 0;
                break;
            }
        }

        return bufferInMs;
    }

    /**
     * Counts 1 to 8 map to the usual speaker layouts; 6 is 5.1 with the LFE channel and 8 is 7.1
     * using the side pair. Any other count, including 0 or a negative number, becomes stereo.
     */
    private static int getChannelMask(int channelCount) {
        int channelMask;
        switch (channelCount) {
            case 1:
                channelMask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 3:
                // 3-ch audio represents L/R/C.
                channelMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 4:
                channelMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 5:
                channelMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 6:
                channelMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                break;
            case 7:
                channelMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                break;
            case 8:
                channelMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_SIDE_LEFT | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;
                break;
            default:
                // fall back to stereo.
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
        }
        Logger.info("audio", "channel mask: " + channelMask);
        return channelMask;
    }

    /**
     * Reads the default display's size through the activity's window manager, so the weakly held
     * activity must still be alive.
     */
    private Point getDisplaySize() {
        Display display = mMainActivity.get().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Every call, the first included, replaces the surface, activity and receiver, so a new
     * activity can take over the singleton. The media session keeps the activity from the first
     * call.
     */
    public static PlayerHelper getInstance(SurfaceView surfaceView, Activity mainActivity, HdmiBroadcastReceiver broadcastReceiver) {
        if (sPlayerHelperSingleton == null) {
            sPlayerHelperSingleton = new PlayerHelper(surfaceView, mainActivity);
        }

        sPlayerHelperSingleton.updatePlayerHelperParameters(surfaceView, mainActivity, broadcastReceiver);

        return sPlayerHelperSingleton;
    }

    /**
     * Only the exact strings "audio/ac3" and "audio/eac3" select compressed encodings. Any other
     * MIME type is treated as 16-bit PCM.
     */
    private static AudioFormat makeAudioFormat(String mime, int sampleRate, int channelCount) {
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        if (mime.equals("audio/ac3")) {
            encoding = AudioFormat.ENCODING_AC3;
        } else if (mime.equals("audio/eac3")) {
            encoding = AudioFormat.ENCODING_E_AC3;
        } else {
            Logger.warn("audio", "unknown encoding, default to PCM");
        }

        Logger.info("audio", mime + ": " + encoding);

        int channelMask = getChannelMask(channelCount);

        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(encoding)
                .setChannelMask(channelMask)
                .setSampleRate(sampleRate)
                .build();

        return format;
    }

    /**
     * Must run on the UI thread because it changes view layout, which is why each caller posts it
     * through runOnUiThread.
     */
    private void setVideoSurfaceLayout() {
        int videoDispaly_x = 0;
        int videoDispaly_y = 0;

        Point displayScreenSize = getDisplaySize();

        int width = displayScreenSize.x;
        int height = displayScreenSize.y;
        int left = videoDispaly_x, top = videoDispaly_y, right = width, bottom = height;
        // Blacking gives a left margin one pixel past the display width while the right margin
        // stays 0, leaving the surface no room on screen.
        if (mVideoBlacked) {
            System.out.println("setVideoSurfaceLayout: black.");
            // Move the Video surface off the screen (i.e. to the right) beyond the screen's width
            left = displayScreenSize.x + 1;
        } else {
            // Until a resolution arrives the layout is left untouched, and the window is not
            // defaulted either.
            if (mVideoResolution == null) {
                // nothing to do.
                return;
            }

            if (mVideoWindow == null) {
                // default the whole screen.
                mVideoWindow = new Rect(0, 0, displayScreenSize.x, displayScreenSize.y);
            }

            // Scale the content resolution to fit inside the video window while keeping its
            // aspect ratio, then center it within the window.
            double widthRatio = (double)mVideoWindow.width() / mVideoResolution.x;
            double heightRatio = (double)mVideoWindow.height() / mVideoResolution.y;
            // Taking the smaller ratio makes both dimensions fit inside the window.
            double displayRatio = widthRatio > heightRatio ? heightRatio : widthRatio;
            int displayWidth = (int) (mVideoResolution.x * displayRatio);
            int displayHeight = (int) (mVideoResolution.y * displayRatio);

            int displayX_start = mVideoWindow.width() / 2 - displayWidth / 2 + mVideoWindow.left;
            int displayY_start = mVideoWindow.height() / 2 - displayHeight / 2 + mVideoWindow.top;

            left = displayX_start;
            right = displayX_start + displayWidth;
            top = displayY_start;
            bottom = displayY_start + displayHeight;
        }

        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
        // Margins are applied only to RelativeLayout parameters; with any other layout the view
        // keeps its current position.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {

            ViewGroup.MarginLayoutParams p = (RelativeLayout.LayoutParams) layoutParams;

            System.out.println("setVideoSurfaceLayout: (" + left + ", " + top + ", " + right + ", " + bottom + ")");
            // The rectangle becomes margins measured from the display edges, so the right margin
            // is display width minus right.
            p.setMargins(left, top, width - right, height - bottom);
            mSurfaceView.setLayoutParams(p);
            mSurfaceView.requestLayout();
        } else {
            Logger.warn("Unexpected Layout", "");
            return;
        }

    }

    private void updatePlayerHelperParameters(SurfaceView surfaceView, Activity mainActivity, HdmiBroadcastReceiver broadcastReceiver) {
        mSurfaceView = surfaceView;
        mMainActivity = new WeakReference<>(mainActivity);
        mBroadcastReceiver = broadcastReceiver;
    }

    /**
     * Clears queued audio and resynchronizes the counters to the playback head.
     */
    public void audioFlush() {
        Logger.warn("audio", "audioFlush numFramesWritten " + mNumFramesWritten + " mLastValidPosition " + mLastValidPosition);

        if (mAudioTrack == null) {
            return;
        }

        // True when the track is playing. A playing track is paused first because AudioTrack.flush
        // only takes effect on a paused or stopped track, and it is restarted afterwards.
        boolean wasPaused = (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);

        if (wasPaused) {
            mAudioTrack.pause();
        }
        mAudioTrack.flush();

        // Zeroing the last valid position lets getValidTimestamp accept the first positive
        // position after the flush.
        mLastValidPosition = 0;

        mAudioHeadPosition = audioGetPlaybackHeadPosition();
        // If the head cannot be read, the frame count is zeroed and the function returns before
        // play(), so a track paused here stays paused.
        if (!mAudioHeadPosition.valid) {
            mNumFramesWritten = 0;
            return;
        }

        // Setting written frames equal to the head makes the reported level 0 right after a flush.
        mNumFramesWritten = mAudioHeadPosition.position;

        if (wasPaused) {
            mAudioTrack.play();
        }
    }

    /**
     * Milliseconds of audio queued but not yet played, reported for 16-bit PCM only.
     */
    public int audioGetLevelInMs() {
        if (mAudioTrack == null) {
            return 0;
        }

        int format = mAudioTrack.getAudioFormat();
        if (format != AudioFormat.ENCODING_PCM_16BIT) {
            Logger.warn("audio", "report 0 level for bit streams");
            return 0;
        }

        int sampleRate = mAudioTrack.getSampleRate();

        mAudioHeadPosition = audioGetPlaybackHeadPosition();
        if (!mAudioHeadPosition.valid) {
            Logger.debug("audio", "Returning 0 due to exception thrown");
            return 0;
        }

        int frames = mAudioHeadPosition.position;
        // Queued frames over the sample rate: 96000 written, head at 72000, 48000 Hz gives
        // 24000*1000/48000 = 500 ms.
        final int level = ((mNumFramesWritten - mAudioHeadPosition.position) * 1000 / sampleRate);

        // A head still at 0 means playback has not started, so 0 is reported even when data is
        // queued.
        if (frames == 0) {
            Logger.debug("audio", "Returning fake level 0 instead of calculated level " + level);
            return 0;
        }

        return level;
    }

    /**
     * Without force, returns the shared timestamp only when a fresh reading passes
     * getValidTimestamp, and null otherwise. With force, a non-null result is returned while a
     * track exists.
     */
    public AudioTimestamp audioGetTimestamp(boolean force) {
        if (mAudioTrack == null) {
            return null;
        }

        if (force) {
            if (getValidTimestamp(mTimestamp)) {
                // timestamp already valid
            } else {
                // retrieve previous position.
                mTimestamp.framePosition = mLastValidPosition;
            }

            // The forced time is always "now", which pairs the frame position with the moment of
            // the call.
            mTimestamp.nanoTime = System.nanoTime();

            // calculate the latency if we can
            if (mGetLatencyMethod != null) {
                long latency = 0;
                try {
                    latency =
                            ((Integer) (mGetLatencyMethod.invoke(mAudioTrack,
                                    (Object[]) null))).intValue();
                    Logger.debug("audio", "force timestamp (latency: " + latency + "ms.)");
                    // Shifts the time by latency minus buffer capacity: a 350 ms latency with a
                    // 300 ms buffer adds 50,000,000 ns. Reflection failures are only printed,
                    // leaving the unshifted time.
                    mTimestamp.nanoTime += (latency - mBufferCapacityMs) * (long) 1000000;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return mTimestamp;
        } else {
            if (getValidTimestamp(mTimestamp)) {
                return mTimestamp;
            } else {
                return null;
            }
        }
    }

    /**
     * Records the frame position before pausing, so a forced timestamp while paused reports it and
     * newer readings must move past it. The media session gets mediaTime cast to long, which drops
     * any fraction.
     */
    public void audioPause(double mediaTime) {
        if (mAudioTrack == null) {
            return;
        }

        try {
            Logger.info("audio", "PAUSE - " + mAudioTrack.getPlayState());
            mLastValidPosition = 0;
            // If the track offers no timestamp, the saved position stays 0.
            if (mAudioTrack.getTimestamp(mTimestamp)) {
                mLastValidPosition = mTimestamp.framePosition;
            }
            mAudioTrack.pause();

            mLunaMediaSession.updatePlaybackState(PlaybackState.STATE_PAUSED, (long) mediaTime);

        } catch (IllegalStateException e) {
            Logger.error("audioPause", "got, IllegalStateException");
        }
    }

    public void audioPlay(double mediaTime) {
        if (mAudioTrack == null) {
            Logger.info("audio", "Play called without an audio track");
            return;
        }

        try {
            mAudioTrack.play();

            // Resetting the reference time means only timestamps taken after this resume can be
            // accepted.
            mLastValidTimestamp = System.nanoTime();

            mLunaMediaSession.updatePlaybackState(PlaybackState.STATE_PLAYING, (long) mediaTime);

            Logger.info("audio", "PLAY - " + mAudioTrack.getPlayState());
        } catch (IllegalStateException e) {
            Logger.error("audioPlay", "got IllegalStateException");
        }
    }

    public void audioSetVolume(float volume) {
        if (mAudioTrack == null) {
            return;
        }

        try {
            //reset the volume.
            mAudioTrack.setVolume(volume);
        } catch (IllegalStateException e) {
            Logger.error("audioSetVolume", "got IllegalStateException");
        }
    }

    /**
     * Replaces any existing track with one built for the given stream and returns whether it is
     * ready. A false return can leave an uninitialized track in mAudioTrack.
     */
    public boolean audioSetup(String mime, int sampleRate, int channelCount, float initialVolume) {
        boolean prevPlaying = false;
        if (mAudioTrack != null) {
            // Session id and play state are captured before release, so the new track joins the
            // same session and resumes if the old one was playing.
            mLastSessionId = mAudioTrack.getAudioSessionId();
            prevPlaying = (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
            mAudioTrack.release();
            mAudioTrack = null;
        }

        //Request Audio Focus from android


        AudioManager audioManager = (AudioManager) mMainActivity.get().getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested on every setup; the result is only logged, and setup goes on either
        // way.
        int result = audioManager.requestAudioFocus(m_afChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //We've got the audio focus!
            Logger.debug("AudioFocus", "Taking focus");
        }

        audioManager.setMode(AudioManager.MODE_CURRENT);
        AudioFormat audioFormat = makeAudioFormat(mime, sampleRate, channelCount);
        int minimumBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                audioFormat.getChannelMask(),
                audioFormat.getEncoding());
        // Target buffer length: 16-bit stereo at 48000 Hz gives 57600 bytes.
        int latencyInMilliSeconds = 300;  // ms.
        mFrameSize = 1;

        if (audioFormat.getEncoding() == AudioFormat.ENCODING_PCM_16BIT) {
            mFrameSize = 2 * channelCount;
        }

        int bufferSize = calculateBufferSize(audioFormat, channelCount, latencyInMilliSeconds);

        // The platform minimum wins when larger. Negative error codes from getMinBufferSize never
        // win, because the computed size is positive.
        if (bufferSize < minimumBufferSize) {
            bufferSize = minimumBufferSize;
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();

        mAudioTrack = new AudioTrack(attributes,
                audioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM,
                mLastSessionId);

        // Derived from the final buffer size, so a 76800-byte minimum for 16-bit stereo at 48000
        // Hz reports 400 ms rather than 300.
        mBufferCapacityMs = getBufferCapacityInMs(audioFormat, channelCount, bufferSize);


        Logger.info("audio", "setup - mime:" + mime
                + " sample rate:" + sampleRate
                + "channel count:" + channelCount);
        Logger.info("audio", "setup - buffer size:" + bufferSize
                + " (" + mBufferCapacityMs + "ms.)");
        Logger.info("audio", "setup - volume:" + initialVolume);

        mAudioTrack.setVolume(initialVolume);

        // A track that failed to initialize reports a different state, and setup stops here.
        boolean success = (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED);
        Logger.info("audio", "setup: " + success);

        if (!success) {
            return false;
        }

        // Counters restart for the new track before being resynced to its head.
        mLastValidPosition = 0;
        mNumFramesWritten = 0;

        mAudioHeadPosition = audioGetPlaybackHeadPosition();
        if (!mAudioHeadPosition.valid) {
            Logger.info("audio", "setup: Invalid audioPlaybackHeadPosition");
            return false;
        }

        // Written frames start equal to the head, so the level starts at 0.
        mNumFramesWritten = mAudioHeadPosition.position;

        if (prevPlaying) {
            mAudioTrack.play();
            mLastValidTimestamp = System.nanoTime();
            Logger.info("audio", "PLAY(resume after reconfigure) - " + mAudioTrack.getPlayState());
        }

        return true;
    }

    /**
     * Releases the track and abandons audio focus even when no track exists. The session id is
     * kept for the next setup.
     */
    public void audioTeardown() {

        if (mAudioTrack != null) {
            mLastSessionId = mAudioTrack.getAudioSessionId();
            mAudioTrack.release();
            mAudioTrack = null;
            mBufferCapacityMs = 0;
        }
        AudioManager audioManager = (AudioManager) mMainActivity.get().getSystemService(Context.AUDIO_SERVICE);

        try {
            audioManager.abandonAudioFocus(m_afChangeListener);
            Logger.debug("AudioFocus", "Releasing Audio Focus");
        } catch (IllegalArgumentException e) {
            Logger.error("AudioFocus", "Error with m_afChangeListener, value; " + m_afChangeListener.toString());
        }
    }

    public int audioWriteBuffer(ByteBuffer buffer, int offset, int size) {
        if (mAudioTrack == null) {
            // With no track this returns the dead-object error instead of writing.
            return AudioTrack.ERROR_DEAD_OBJECT;
        }

        ((Buffer) buffer).position(offset);
        // Non-blocking, so fewer than size bytes may be taken; the caller gets the count, or
        // ERROR_DEAD_OBJECT when no track exists. Position is set through Buffer so the call also resolves on
        // runtimes without the ByteBuffer override.
        int writeStatus = mAudioTrack.write(buffer, size, AudioTrack.WRITE_NON_BLOCKING);

        if (writeStatus < 0) {
            Logger.warn("audio", "failed to write data: " + writeStatus);
        } else {
            // The byte count becomes frames: 4096 bytes of 16-bit stereo add 1024 frames. Bytes
            // left over from a partial frame are dropped by the integer division.
            mNumFramesWritten = mNumFramesWritten + (writeStatus / mFrameSize);
        }

        return writeStatus;
    }

    /**
     * Keeping the screen on is the inverse of enabling the screensaver. Once
     * setSurfaceDestroyed(true) has been called, the call is ignored.
     */
    public void enableScreensaver(boolean enable) {
        if (!mSurfaceDestroyed) {
            mSurfaceView.getHolder().setKeepScreenOn(!enable);
        }
    }

    /**
     * Filter 0 lists regular codecs only. A profile of -1 puts no profile constraint on the
     * search. An empty string means no decoder matched.
     */
    public String getAudioCodecName(String mimeType, int profile) {
        Logger.debug(TAG, "getAudioCodecName: MimeType: " + mimeType + " Profile " + profile);
        int codecFilter = 0;
        MediaCodecList mediacodeclist = new MediaCodecList(codecFilter);
        MediaFormat format = new MediaFormat();
        if (profile != -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
        }

        format.setString(MediaFormat.KEY_MIME, mimeType);

        String codecString = mediacodeclist.findDecoderForFormat(format);
        Logger.debug(TAG, "Codec String: " + codecString);

        if (codecString == null) {
            codecString = "";
        }

        return codecString;
    }

    /**
     * Reports STOPPED when no track exists.
     */
    public int getAudioTrackPlayState() {
        if (mAudioTrack != null) {
            return mAudioTrack.getPlayState();
        } else {
            return AudioTrack.PLAYSTATE_STOPPED;
        }
    }

    /**
     * Reads into mTimestamp and accepts the reading only when both frame position and time
     * strictly advance past the last accepted values. A stalled reading, say position 48000 again
     * after 48000, is rejected. Requires an existing track.
     */
    public boolean getValidTimestamp(AudioTimestamp ts) {
        if (!mAudioTrack.getTimestamp(mTimestamp)) {
            return false;
        }
        // initialized, may have useful of timestamp,
        // check the validation of timestamp
        if ((mTimestamp.framePosition <= mLastValidPosition)
                || ((mTimestamp.nanoTime - mLastValidTimestamp) <= 0)) {
            // Timestamp not ready
            return false;
        }
        // cache the validated values to detect invalidations
        mLastValidTimestamp = mTimestamp.nanoTime;
        mLastValidPosition = mTimestamp.framePosition;

        return true;
    }

    /**
     * Like getAudioCodecName, but width and height are added to the format only when both are
     * positive, so the decoder must support that size.
     */
    public String getVideoCodecName(String mimeType, int profile, int maxWidth, int maxHeight) {
        Logger.debug(TAG, "getVideoCodecName: MimeType: " + mimeType + " Profile " + profile + " maxWidth "
                + maxWidth + " maxHeight " + maxHeight);
        int codecFilter = 0;
        MediaCodecList mediacodeclist = new MediaCodecList(codecFilter);
        MediaFormat format = new MediaFormat();
        if (profile != -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
        }

        format.setString(MediaFormat.KEY_MIME, mimeType);

        if (maxWidth > 0 && maxHeight > 0) {
            format.setInteger("width", maxWidth);
            format.setInteger("height", maxHeight);
        }

        String codecString = mediacodeclist.findDecoderForFormat(format);
        Logger.debug(TAG, "Codec String: " + codecString);

        if (codecString == null) {
            codecString = "";
        }

        return codecString;
    }

    public boolean hasAudioFocus() {
        return mHasAudioFocus;
    }

    /**
     * Returns whatever the HDMI receiver reports about audio passthrough support.
     */
    public boolean isSwitchingDisplayMode() {
        return mBroadcastReceiver.isAudioPassthroughSupported();
    }

    public void setMediaSessionActive(boolean active) {
        Logger.debug("VoiceCommand", "setMediaSessionActive: " + active);
        mLunaMediaSession.setSessionActive(active);
    }

    /**
     * Forwards the requested mode to the HDMI receiver.
     */
    public void setPreferredDisplayMode(int width, int height, float refreshRate) {
        mBroadcastReceiver.onDisplayCapsChanged(width, height, refreshRate);
    }

    public void setSurfaceDestroyed(boolean destroyed) {
        mSurfaceDestroyed = destroyed;
    }

    /**
     * Stores the content resolution on the UI thread and re-lays out the surface. Before the first
     * call, no layout change happens.
     */
    public void setVideoAspectRatio(final int width, final int height) {
        mMainActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                System.out.println("setVideoAspectRatio: (" + width + ", " + height + ")");
                mVideoResolution = new Point(width, height);
                setVideoSurfaceLayout();
            }
        });
    }

    /**
     * Acts only on a change of state; repeating the current value changes nothing.
     */
    public void setVideoBlacking(final boolean blacking) {
        mMainActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                Logger.info("Surface", "setVideoBlacking: " + blacking);
                if (blacking && !mVideoBlacked) {
                    getDisplaySize();
                    Logger.info("Surface", "Setting video Blacked to True");
                    mVideoBlacked = true;
                    setVideoSurfaceLayout();
                } else if (!blacking && mVideoBlacked) {
                    Logger.info("Surface", "Setting video Blacked to False");
                    mVideoBlacked = false;
                    setVideoSurfaceLayout();
                }
            }
        });
    }

    /**
     * Width and height become a Rect: (100, 50, 1280, 720) gives Rect(100, 50, 1380, 770), and the
     * content is then fitted and centered inside it.
     */
    public void setVideoSurfaceBounds(final int x, final int y, final int width, final int height) {
        System.out.println("setVideoSurfaceBounds " + x + " " + y + " " + width + " " + height);

        mMainActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                mVideoWindow = new Rect(x, y, x + width, y + height);
                setVideoSurfaceLayout();
            }
        });
    }
}
