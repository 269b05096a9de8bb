/*
 * Connects the native player to an Android media session in both directions. The constructor
 * registers this object for native metadata callbacks, creates the session with its supported
 * actions, and installs a callback that turns play and pause into key events on the activity and
 * skip, seek and caption commands into Native calls. Native code then feeds playback state through
 * updatePlaybackState and metadata through updateMediaMetaData; the duration stored from metadata
 * bounds later seek commands.
 */
package app.luna;

import android.app.Activity;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.apple.atve.luna.LunaMediaMetaDataInterface;
import com.apple.atve.luna.Native;

import java.lang.ref.WeakReference;

import logging.Logger;

import org.json.JSONObject;

/*
 * MediaSessionBridge
 *
 * Publishes playback state and media metadata to a MediaSessionCompat and forwards the
 * session's media/voice commands to the native player or to the activity as key events.
 */
public class MediaSessionBridge implements LunaMediaMetaDataInterface
{
	private MediaSessionCompat session = null;
	private PlaybackStateCompat.Builder stateBuilder = null;
	/**
	 * Held weakly, so the session callbacks must check for a collected activity before using it.
	 */
	private WeakReference activityRef;
	/**
	 * Duration in milliseconds from the last metadata that held one; -1 means none has arrived,
	 * and seeks are then dropped.
	 */
	private long durationMs = -1;

	public MediaSessionBridge(Activity activity)
	{
		activityRef = new WeakReference(activity);

		// receive media metadata updates from the native side
		Native.registerMediaMetaData(this);

		session = new MediaSessionCompat(activity, "lunaMediaSessionCompat");

		stateBuilder = new PlaybackStateCompat.Builder();
		// Starts as playing at unknown position -1 with speed 1, before any native update arrives.
		stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, -1, 1);
		// supported transport actions mask
		stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE
				| PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_FAST_FORWARD
				| PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_STOP
				| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
				| PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED);

		session.setCallback(new MediaSessionCompat.Callback()
		{
			// Rewind, fast forward and stop are only logged.
			@Override
			public void onRewind() {
				Logger.debug("VoiceCommand", "Rewind");
			}

			@Override
			public void onFastForward() {
				Logger.debug("VoiceCommand", "FastForward");
			}

			@Override
			public void onPause() {
				Logger.debug("VoiceCommand", "Pause");
				Activity activity = (Activity)activityRef.get();
				// The activity may be gone already; the command then has no one to reach.
				if (activity == null) {
					return;
				}
				// Sends a full down-and-up pair straight to the activity's key handlers, as if the
				// media key had been pressed.
				activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
				activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
			}

			@Override
			public void onStop() {
				Logger.debug("VoiceCommand", "Stop!");
			}

			@Override
			public void onSkipToPrevious() {
				Logger.debug("VoiceCommand", "onSkipToPrevious");
				Native.vcTrackSkip(false);
			}


			@Override
			public void onSkipToNext() {
				Logger.debug("VoiceCommand", "onSkipToNext");
				Native.vcTrackSkip(true);
			}


			@Override
			public void onPlay() {
				Logger.debug("VoiceCommand", "Play");
				Activity activity = (Activity)activityRef.get();
				// The activity may be gone already; the command then has no one to reach.
				if (activity == null) {
					return;
				}
				activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
				activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
			}

			@Override
			public void onSeekTo(long skipToTime_ms) {
				Logger.debug("VoiceCommand", "Seek To: " + skipToTime_ms + " mDuration_ms " + durationMs);
				// Trace: with duration unknown, a negative target becomes 0 but then 0 > -1 drops
				// it, and a positive target is dropped by the check below, so every seek waits for
				// metadata. With duration 90,700, a seek to 120,000 is dropped and -5 seeks to 0.
				if (skipToTime_ms < 0) {
					skipToTime_ms = 0;
				} else {
					if(durationMs < 0) {
						Logger.error("VoiceCommand", "Duration is not set. Skipping voice command. mDuration_ms: " + durationMs);
						return;
					}
				}

				if (skipToTime_ms > durationMs) {
					Logger.debug("VoiceCommand", "Asked to skip longer than end of movie. mDuration_ms: " + durationMs + " skipToTime_ms: " + skipToTime_ms);
					return;
				}
				Native.vcSeek((int)skipToTime_ms);
				// Tells the session that playback resumes at the new position with speed 1.
				stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, skipToTime_ms, 1);
				PlaybackStateCompat state = stateBuilder.build();

				session.setPlaybackState(state);

			}

			@Override
			public void onSetCaptioningEnabled(boolean enabled)
			{
				Logger.debug("VoiceCommand", "onSetCaptioningEnabled enabled: " + enabled);
				Native.onCaptionStatusChanged(enabled);
			}
		});

		PlaybackStateCompat state = stateBuilder.build();
		session.setPlaybackState(state);
		if (state.getErrorMessage() != null)
		{
			Logger.debug("VoiceCommand", "playback error: " + state.getErrorMessage());
		}

		session.setActive(true);
	}

	public void setSessionActive(boolean yes){
		session.setActive(yes);
	}

	/**
	 * Converts seconds to milliseconds, so 75 becomes 75,000; stopped and paused get speed 0. Any
	 * other state code returns false and leaves the session unchanged.
	 */
	public boolean updatePlaybackState(int newState, long timeStampInSec) {
		long timeStamp_ms = timeStampInSec * 1000; // to ms
		Logger.debug("VoiceCommand"," timeStamp: "+timeStamp_ms+" newState: "+newState);
		switch (newState){
			case PlaybackStateCompat.STATE_STOPPED:
				stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, timeStamp_ms, 0);
				break;
			case PlaybackStateCompat.STATE_PAUSED:
				stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, timeStamp_ms, 0);
				break;
			case PlaybackStateCompat.STATE_PLAYING:
				stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, timeStamp_ms, 1);
				break;
			default:
				return false;
		}

		session.setPlaybackState(stateBuilder.build());
		return true;
	}

	@Override
	public void updateMediaMetaData(String metaData)
	{
		JSONObject metaDataJ;
		Logger.debug("updateMediaSession",metaData+"");
		String    title = "";
		// A fresh builder each call, so the session's metadata is replaced entirely; without a
		// duration it becomes empty.
		MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();

		try
		{
			metaDataJ = new JSONObject(metaData);
		}
		catch(Exception e)
		{
			System.out.println("Error in json object: "+e.toString());
			// Unparsable input leaves both the session metadata and durationMs untouched.
			return;
		}

		// The title is only logged; the metadata carries just the duration.
		try { title      = metaDataJ.getString("title"); } catch (Exception ex) {}

		try {
			// The fraction is kept, so 90.7 s becomes 90,700 ms. A missing duration keeps the
			// previous durationMs.
			durationMs = (long)(metaDataJ.getDouble("duration")*1000); // seconds to ms
			metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
		} catch (Exception e) {
			System.out.println("read json exception in duration: " + e.toString());
		}

		Logger.debug("VoiceCommand", "title: " + title+ " duration_ms "+durationMs);
		MediaMetadataCompat metadata = metaDataBuilder.build();
		session.setMetadata(metadata);
	}

}
