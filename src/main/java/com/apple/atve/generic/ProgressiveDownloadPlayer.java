/*
 * Plays a progressive media URI through ExoPlayer onto a SurfaceView and reports playback events
 * to Native. Control calls are queued onto the activity's UI thread, where initialize builds a
 * fresh player and stopInternal releases it. Player callbacks drive the state reports. After the
 * first ready state, a handler loop caches speed, position and duration every second, and the
 * getters read those cached values. A control call returns true once its work is queued, not once
 * it is applied.
 */
package com.apple.atve.generic;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceView;

import com.apple.atve.luna.Native;
import com.apple.atve.luna.ProgressiveDownloadPlayerInterface;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

/**
 * ProgressiveDownloadPlayer - plays progressive download media with ExoPlayer.
 */
public class ProgressiveDownloadPlayer implements Player.EventListener, VideoListener, ProgressiveDownloadPlayerInterface {

	public ProgressiveDownloadPlayer(SurfaceView playerSurface, Activity mainActivity, Context appContext) {
		mMainActivity = mainActivity;
		mPlayerSurface = playerSurface;
		mAppContext = appContext;
	}

	/**
	 * A null surface stops playback at once. A non-null surface is only stored and is attached
	 * when initialize next builds a player.
	 */
	public void setVideoSurface(SurfaceView playerSurface) {
		if (playerSurface == null) {
			stopInternal();
		}
		mPlayerSurface = playerSurface;
	}

	/**
	 * Runs on the UI thread from setUri. Clearing the ready flag lets the next ready state start
	 * the progress loop again.
	 */
	void initialize() {

		if (mPlayer != null) {
			stop();
		}

		mPlayerState = Player.STATE_IDLE;

		mPlayer = new SimpleExoPlayer.Builder(mAppContext).build();
		mPlayer.setVideoSurfaceView(mPlayerSurface);
		mPlayer.addListener(this);
		mPlayer.addVideoListener(this);

		// The handler binds to the current UI thread, so polls run on the same thread as the
		// player callbacks.
		mProgressHandler = new Handler();
		// Periodically caches speed, position and duration from the player
		mProgressRunnable = new Runnable() {
			@Override
			public void run() {
				mSpeed = mPlayer.getPlaybackParameters().speed;
				mCurrentPositionMs = mPlayer.getCurrentPosition();
				mContentDurationMs = mPlayer.getContentDuration();
				// Reposts itself, so the loop runs until stopInternal removes the callback.
				mProgressHandler.postDelayed(this, ProgressiveDownloadPlayer.PROGRESS_UPDATE_INTERVAL_MS);
			}
		};

		mBuffering = true;
		mSentReady = false;
	}

	/**
	 * Releases the player, ends the progress loop and zeroes the cached values.
	 */
	private void stopInternal() {
		if (mPlayerSurface != null) {
			mPlayerSurface.getHolder().setKeepScreenOn(false);
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer.setVideoSurfaceView(null);
			mPlayer = null;
		}
		if (mProgressHandler != null) {
			mProgressHandler.removeCallbacks(mProgressRunnable);
			mProgressHandler = null;
			mProgressRunnable = null;
		}

		mSpeed = 0.0f;
		mCurrentPositionMs = 0;
		mContentDurationMs = 0;
	}

	@Override
	public void stop() {
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopInternal();
			}
		});
	}

	@Override
	public boolean setUri(String _uri, double startPositionSeconds) {
		final String uri = _uri;
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initialize();
				String userAgent;
				try {
					// The app's version name becomes the user agent; if the lookup fails, a fixed
					// name is used instead.
					userAgent = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
				} catch (Exception e) {
					userAgent = "com.apple.atve.progressivePlayer";
				}
				Uri ourUri = Uri.parse(uri);
				ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
				// Sets connect and read timeouts of 8000 ms each; the last argument allows
				// cross-protocol redirects.
				HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(mAppContext, userAgent), 8000, 8000, true);

				DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mAppContext, httpDataSourceFactory);
				MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(ourUri);

				// Seconds are truncated to milliseconds, so 12.3456 s gives 12345 ms. The cache is
				// set now so that getCurrentPosition reports the start position before the first
				// poll.
				long startPositionMs = (long)(startPositionSeconds * 1000.0);
				mCurrentPositionMs = startPositionMs;

				if (mPlayerSurface != null) {
					mPlayerSurface.getHolder().setKeepScreenOn(true);
				}

				mPlayer.seekTo(startPositionMs);
				// The seek comes before prepare, and resetPosition is false, so the start position
				// is kept when the source loads.
				mPlayer.prepare(mediaSource, false, false);
			}
		});

		return true;
	}

	@Override
	public boolean setRate(float rate){
		// These checks run on the calling thread, so true only means the change was queued.
		if ((mPlayer == null) || (rate < 0.f)) {
			return false;
		}
		final float speed = rate;
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A stop queued before this may have released the player already.
				if (mPlayer == null) {
					return;
				}
				// A positive rate plays at that speed with pitch 1.0. Zero pauses but leaves the
				// previous speed parameters in place.
				if (speed > 0) {
					mPlayer.setPlayWhenReady(true);
					PlaybackParameters param = PlaybackParameters.DEFAULT;
					param = new PlaybackParameters(speed, 1.0f, false);
					mPlayer.setPlaybackParameters(param);
				} else if (speed == 0){
					mPlayer.setPlayWhenReady(false);
				}
				mSpeed = speed;
			}
		});
		return true;
	}

	@Override
	public boolean seekTo(double position) {
		if (mPlayer == null) {
			return false;
		}

		// Uses the same truncation as setUri, so 90.5 s seeks to 90500 ms.
		final long positionMs = (long)(position * 1000.0);
		System.out.println("Seeking to " + positionMs);

		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A stop queued before this may have released the player already.
				if (mPlayer == null) {
					return;
				}
				mPlayer.seekTo(positionMs);
				// Updating the cache right away lets getCurrentPosition show the seek before the
				// next poll.
				mCurrentPositionMs = positionMs;
			}
		});

		return true;
	}

	@Override
	public double getCurrentPosition() {
		if (mPlayer == null) {
			return 0.0;
		}
		// Reads the cached position, so it can lag the player by up to one poll interval.
		return (double) mCurrentPositionMs / 1000.0;
	}

	@Override
	public boolean setVolume(float vol) {
		if (mPlayer == null) {
			return false;
		}
		final float volume = vol;
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A stop queued before this may have released the player already.
				if (mPlayer == null) {
					return;
				}
				mPlayer.setVolume(volume);
			}
		});
		return true;
	}

	@Override
	public double getDuration() {
		if (mPlayer == null) {
			return 0.0;
		}
		// Stays 0 until the first ready state caches the duration.
		return (double) mContentDurationMs / 1000.0;
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		System.out.println("onPlayerStateChanged: " + playWhenReady + " playbackState: " + playbackState);

		// Every buffering callback reports code 3 with the buffered percentage. It also marks
		// buffering, so the next ready transition sends code 4 with 100.
		if (playbackState == Player.STATE_BUFFERING) {
			mBuffering = true;
			Native.onProgressivePlayerStateChanged(3, mPlayer.getBufferedPercentage());
		} else if (playbackState == Player.STATE_READY && mPlayerState != playbackState) {
			if (mBuffering) {
				Native.onProgressivePlayerStateChanged(4, 100);
			}
			mBuffering = false;
			// Once per initialize, the first ready state caches the duration, starts the progress
			// loop after 200 ms and reports code 1.
			if (!mSentReady) {
				mContentDurationMs = mPlayer.getContentDuration();
				mProgressHandler.postDelayed(mProgressRunnable, 200);
				Native.onProgressivePlayerStateChanged(1, 0);
				mSentReady = true;
			}
		} else if (playbackState == Player.STATE_ENDED) {
			Native.onProgressivePlayerStateChanged(5, 0);
		}
		// Kept for the transition check above; initialize resets it to idle.
		mPlayerState = playbackState;
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// An error of type 3 or of source type first sends its own code; every error then also
		// sends code 0.
		if (error.type == 3) {
			Native.onProgressivePlayerError(6);
		} else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
			Native.onProgressivePlayerError(4);
		}
		Native.onProgressivePlayerError(0);
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
	}

	@Override
	public void onRenderedFirstFrame() {
		System.out.println("Rendered first frame :)\n");
		Native.onProgressivePlayerStateChanged(6, 0);
	}

	private SimpleExoPlayer mPlayer = null;

	private Handler mProgressHandler = null;
	private Runnable mProgressRunnable = null;

	private Context mAppContext = null;

	private Activity mMainActivity;
	private SurfaceView mPlayerSurface;

	private float mSpeed = 0.0f;
	private boolean mBuffering;

	/**
	 * True once the first ready state has been reported; initialize clears it.
	 */
	private boolean mSentReady;

	private long mCurrentPositionMs = 0;
	private long mContentDurationMs =0;

	private int mPlayerState;

	/**
	 * Delay between progress polls; the first poll instead comes 200 ms after the first ready
	 * state.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;
}
