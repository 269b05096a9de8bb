package com.apple.atve.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.apple.atve.luna.Native;

import logging.Logger;

public class VolumeChangedReceiver extends BroadcastReceiver
{
    /**
     * Starts false, so the first event on an already muted device reports a change.
     */
    protected boolean muted = false;

    public boolean isMuted(Context context) {
        boolean isMuted = false;
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // From API 23 an explicit stream mute counts; otherwise, or when not muted, music volume 0
        // counts as muted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            Logger.debug("VolumeChangedReceiver", "Audio muted");
            isMuted = true;
        } else {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Logger.debug("VolumeChangedReceiver", "Current volume: " + String.valueOf(currentVolume));
            isMuted = (currentVolume == 0);
        }
        return isMuted;
    }

    // if there was a change, update member muted to the new value of the mute state and return true
    // if there was no change, just return false.
    protected boolean updateMuteState(Context context) {
        boolean updated = false;
        boolean tmpMuted = isMuted(context);
        if (tmpMuted != muted) {
            muted = tmpMuted;
            updated = true;
        }
        return updated;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION") || intent.getAction().equals("android.media.STREAM_MUTE_CHANGED_ACTION")) {
            // Handle mute and unmute events only. detect volume changes as mute too.
            boolean updated = updateMuteState(context);
            // Native code hears only flips of the mute state: volume 5 to 4 sends nothing, 1 to 0
            // sends true.
            if (updated) {
                Logger.debug("VolumeChangedReceiver", "Mute Status: " + String.valueOf(muted));
                Native.onAudioMuteStatusChanged(muted);
            }
        }
    }
}
