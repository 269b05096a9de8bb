/*
 * Polls the connected HDCP level on a single background thread until it is known, then feeds a
 * synthetic HDMI audio plug intent into the given receiver. start queues a poll of at most 30
 * reads 100 ms apart, about 3 s in all, and cancel stops a running poll at its next loop check.
 * The volatile state field records how the last poll ended. getHdcpLevel returns the last value a
 * poll read, or HDCP_LEVEL_UNKNOWN before any read.
 */
package com.apple.atve.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaDrm;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HdcpLevelDetectionTask {

    private static final String TAG = "HdcpLevelDetection";
    private final Context context;
    private final BroadcastReceiver broadcastReceiver;
    /**
     * One thread, so a start that is queued while an earlier poll runs waits behind it.
     */
    private final ExecutorService executorService;
    private int hdcpLevel;
    private final int maxRetryCount = 30;
    private final int waitInterval = 100;
    /**
     * Volatile because start and cancel run on callers' threads while the poll loop reads and
     * writes it on the executor thread.
     */
    private volatile TaskState state;

    public HdcpLevelDetectionTask(Context context, BroadcastReceiver broadcastReceiver) {
        this.executorService = Executors.newFixedThreadPool(1);
        this.hdcpLevel = MediaDrm.HDCP_LEVEL_UNKNOWN;
        this.state = TaskState.CREATED;
        this.context = context;
        this.broadcastReceiver = broadcastReceiver;
    }

    public synchronized int getHdcpLevel() {
        return hdcpLevel;
    }

    public void start(){
        Log.d(TAG, "Task state in start " + state);
        // A poll that is already running is left alone rather than queued twice.
        if (state == TaskState.RUNNING) {
            return;
        }
        synchronized (this) {
            state = TaskState.RUNNING;
        }
        this.executorService.execute(() -> {
                Log.d(TAG, "Task state in execute " + state);
                int retryCount = 0;
                // A poll that no longer finds the task running (an earlier poll already went on
                // after a cancel and start) keeps the level that poll found.
                if (state == TaskState.RUNNING) {
                    hdcpLevel = MediaDrm.HDCP_LEVEL_UNKNOWN;
                }
                // Each pass reads once; the loop ends on a known level, on no HDMI link, on
                // cancel, or after 30 unknown reads.
                while (state == TaskState.RUNNING && retryCount < maxRetryCount) {
                    hdcpLevel = DeviceUtils.getHdcpLevel();
                    Log.d(TAG, "hdcpLevel read " + hdcpLevel);

                    // No digital output and no HDCP both mean no HDMI link here, so polling stops
                    // at once and no event is sent.
                    if (hdcpLevel == MediaDrm.HDCP_NO_DIGITAL_OUTPUT || hdcpLevel == MediaDrm.HDCP_NONE) {
                        Log.d(TAG, "No HDMI Cable connected. Exiting Retry ");
                        synchronized (this) {
                            state = TaskState.NO_HDMI_CONNECTION;
                        }
                        break;
                    } else if (hdcpLevel == MediaDrm.HDCP_LEVEL_UNKNOWN) {
                        //Still no updated value from getHdcpLevel();
                        //Retry and give it more time.
                        try {
                            // An interrupt only cuts this wait short; the read still counts as a
                            // retry.
                            Thread.sleep(waitInterval);
                        } catch ( InterruptedException error ) {
                            Log.e( TAG, "Exception while waiting for thread. " + error);
                        }
                        ++retryCount;
                        Log.d(TAG, "hdcpLevel read retry" + retryCount);
                    } else {
                        //We have the latest value, no need for further retry.
                        synchronized (this) {
                            state = TaskState.COMPLETED;
                        }
                        // Runs on the executor thread, after COMPLETED is set.
                        sendHdmiAudioPlugEvent();
                        break;
                    }
                }

                // Reached only after 30 unknown reads; a cancel or a break before that leaves the
                // state as it was set.
                if (retryCount == maxRetryCount) {
                    state = TaskState.RETRIES_EXHAUSTED;
                    Log.d(TAG, "Task state: " + state);
                }
            }
        );
    }

    /**
     * Only a running poll is cancelled; the loop sees the change at its next condition check, so a
     * read or sleep in progress still finishes.
     */
    public void cancel() {
        Log.d(TAG, "Task state during cancel " + state);
        synchronized (this) {
            if (state == TaskState.RUNNING) {
                state = TaskState.CANCELLED;
            }
        }
    }

    private void sendHdmiAudioPlugEvent() {
        Log.d(TAG, "sendHdmiAudioPlugEvent. Task state " + state);
        if (state == TaskState.CANCELLED) {
            return;
        }

        //Send an Internal Intent only.
        Intent hdmiAudioPlugEvent = new Intent();
        hdmiAudioPlugEvent.setAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        hdmiAudioPlugEvent.putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1);
        // The receiver's onReceive runs directly on the calling thread, with plug state 1.
        broadcastReceiver.onReceive(context, hdmiAudioPlugEvent);
    }

    public enum TaskState {
        CREATED, RUNNING, COMPLETED, CANCELLED, RETRIES_EXHAUSTED, NO_HDMI_CONNECTION;
    }
}
