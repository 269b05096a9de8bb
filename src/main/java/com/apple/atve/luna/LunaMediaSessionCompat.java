/*
 * Connects an Android media session to the native engine so that voice and remote transport
 * commands reach playback. The constructor registers this object with Native to receive metadata,
 * creates and activates a session that advertises its actions, and installs callbacks. Those
 * callbacks either inject key presses into the activity or call Native directly.
 * updateMediaMetaData caches the duration that onSeekTo checks against. Both onSeekTo and
 * updatePlayBackState rewrite one shared state builder and republish it.
 */
package com.apple.atve.luna;

import android.app.Activity;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import android.util.Log;

import org.json.JSONObject;

public class LunaMediaSessionCompat implements LunaMediaMetaDataInterface {

    /**
     * Created in the constructor and used by every other method. After close() releases it, no
     * further calls should reach it.
     */
    private MediaSessionCompat m_mediaSessionCompat = null;
    private Activity mMainActivity;
    /**
     * One builder is shared by the constructor, onSeekTo and updatePlayBackState. Each setState
     * overwrites the previous state, while the actions set once in the constructor carry over into
     * every later build.
     */
    private PlaybackStateCompat.Builder mPlaybackState = null;
    /**
     * Holds the last duration parsed from metadata, in milliseconds. It stays -1 until metadata
     * supplies one, and onSeekTo refuses to seek while it is negative.
     */
    private long mDuration_ms = -1;
    private MediaMetadataCompat.Builder mMediaMetaData;

    public LunaMediaSessionCompat(Activity mainActivity) {

        // Kept so that the session callbacks can feed key events through the activity's own key
        // handlers.
        mMainActivity = mainActivity;

        //-- Titles and Durations
        Native.registerMediaMetaData(this);

        //-- Play pause back forward and skip
        m_mediaSessionCompat = new MediaSessionCompat(mainActivity, "lunaMediaSessionCompat");

        mPlaybackState = new PlaybackStateCompat.Builder();

        //Initialise in playing state position unavailable (UNKNOWN)
        mPlaybackState.setState(PlaybackStateCompat.STATE_PLAYING, -1, 1.0f);

        //Set possible actions the action sheet could do.
        mPlaybackState.setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_REWIND |
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED
            );

        // Fast forward, rewind and stop only log here. Play, pause, seek, skip and captioning
        // reach the app.
        m_mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onFastForward() {
                Log.d("VoiceCommand", "FastForward");
                //Trigger handling here
            }

            @Override
            public void onRewind() {
                Log.d("VoiceCommand", "Rewind");
                //Trigger handling here
            }

            @Override
            public void onPlay() {
                Log.d("VoiceCommand", "Play");
                // Play is sent as a down/up key pair, the same way a pressed media key would
                // arrive.
                mMainActivity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                mMainActivity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
            }

            @Override
            public void onPause() {
                Log.d("VoiceCommand", "Pause");
                mMainActivity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                mMainActivity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));

            }

            @Override
            public void onSeekTo(long position) {
                Log.d("VoiceCommand", "Seek To: " + position + " mDuration_ms " + mDuration_ms);
                long skipToTime_ms = 0;

                // Negative positions clamp to 0 and bypass the unset-duration check. The bound
                // check below still applies, so with a duration of -1, 0 > -1 makes them return.
                // With a duration of 90700, a seek to 30000 passes and a seek to 95000 is
                // rejected.
                if (position < 0) {
                    skipToTime_ms = 0;
                } else {
                    skipToTime_ms = position;

                    if (mDuration_ms < 0) {
                        Log.e("VoiceCommand", "Duration is not set. Skipping voice command. mDuration_ms: " + mDuration_ms);
                        return;
                    }
                }

                if (skipToTime_ms > mDuration_ms) {
                    Log.d("VoiceCommand", "Asked to skip longer than end of movie. mDuration_ms: " + mDuration_ms
                            + " skipToTime_ms: " + skipToTime_ms);
                    return;
                }

                // The cast to int holds positions up to about 24.8 days in milliseconds.
                Native.vcSeek((int) skipToTime_ms);

                //Fake playback state 
                mPlaybackState.setState(PlaybackStateCompat.STATE_PLAYING, skipToTime_ms, 1.0f);
                // The state is republished as playing at the target position right away, before
                // the engine reports anything back.
                PlaybackStateCompat state = mPlaybackState.build();
                m_mediaSessionCompat.setPlaybackState(state);
            }

            @Override
            public void onStop() {
                Log.d("VoiceCommand", "Stop!");
                //Trigger handling here
            }

            @Override
            public void onSkipToNext() {
                Log.d("VoiceCommand", "onSkipToNext");
                // Passes true to skip forward and false to skip back.
                Native.vcTrackSkip(true);
            }

            @Override
            public void onSkipToPrevious() {
                Log.d("VoiceCommand", "onSkipToPrevious");
                Native.vcTrackSkip(false);
            }

            @Override
            public void onSetCaptioningEnabled(boolean enabled) {
                Log.d("VoiceCommand", "onSetCaptioningEnabled enabled: " + enabled);
                Native.onCaptionStatusChanged(enabled);
            }

        });

        // The initial playing state is published before the session becomes active.
        PlaybackStateCompat state = mPlaybackState.build();
        //Set position info
        m_mediaSessionCompat.setPlaybackState(state);

        CharSequence playbackError = state.getErrorMessage();
            if (null != playbackError) {
                Log.d("VoiceCommand", "playback error: " + playbackError);
            }

        m_mediaSessionCompat.setActive(true);
    }

    public void close() {
        // Deactivates the session before releasing it. The session must not be touched afterwards.
        m_mediaSessionCompat.setActive(false);
        m_mediaSessionCompat.release();
    }

    @Override
    public void updateMediaMetaData(String jsonString) {

        String title = "";
        Log.d("updateMediaSession", "" + jsonString);
        // A fresh builder means nothing from earlier metadata carries over. Only the duration is
        // published; the title is only logged.
        MediaMetadataCompat.Builder metaTemp = new MediaMetadataCompat.Builder();

        JSONObject jsonObject = null;
        try {
            // On invalid JSON the method returns early, so both the cached duration and the
            // published metadata keep their previous values.
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e){
            System.out.println("Error in json object: " + e.toString());
            return;
        }

        try {
            // If the title key is missing, the title stays empty and parsing carries on.
            title = jsonObject.getString("title");
        } catch (Exception e) {
        }

        // The fraction is kept, so 90.7 becomes 90700 ms. On failure, the duration key is left
        // out of the published metadata.
        try {
            // Duration arrives in seconds and is converted to ms
            mDuration_ms = (long) (jsonObject.getDouble("duration") * 1000L);
            // If getDouble throws, mDuration_ms keeps its previous value even though the new
            // metadata has no duration.
            metaTemp.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mDuration_ms);
        } catch (Exception e) {
            System.out.println("read json exception in duration: " + e.toString());
        }

        Log.d("VoiceCommand", "title: " + title + " duration_ms " + mDuration_ms);

        MediaMetadataCompat currentData = metaTemp.build();
        m_mediaSessionCompat.setMetadata(currentData);
    }

    public void setActive(boolean isActive) {
        m_mediaSessionCompat.setActive(isActive);
    }

    /**
     * Converts the seconds timestamp to milliseconds, so 12 becomes 12000. Playing is reported at
     * speed 1, while paused and stopped are reported at speed 0. Any other state returns false
     * without publishing.
     */
    public boolean updatePlayBackState(int newState, long timeStamp) {
        //from seconds to ms, by timeStamp * 1000
        timeStamp *= 1000;

        Log.d("VoiceCommand", " timeStamp: " + timeStamp + " newState: " + newState);

        switch(newState) {
            case PlaybackStateCompat.STATE_PLAYING:
                mPlaybackState.setState(PlaybackStateCompat.STATE_PLAYING, timeStamp, 1.0f);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                mPlaybackState.setState(PlaybackStateCompat.STATE_PAUSED, timeStamp, 0f);
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                mPlaybackState.setState(PlaybackStateCompat.STATE_STOPPED, timeStamp, 0f);
                break;
            default:
                return false;
        }
        m_mediaSessionCompat.setPlaybackState(mPlaybackState.build());
        return true;
    }

}
