/*
 * Playback controls for a progressive player: load a URI at a start time in seconds, then adjust
 * rate, volume or position, or stop.
 */
package com.apple.atve.luna;

/**
 * ProgressiveDownloadPlayerInterface - playback controls for progressive download media.
 */
public interface ProgressiveDownloadPlayerInterface {
	boolean setUri(String uri, double positionSeconds);
	boolean setVolume(float vol);
	void stop();

	boolean setRate(float rate);
	boolean seekTo(double positionSeconds);
	double getCurrentPosition();
	double getDuration();
}
