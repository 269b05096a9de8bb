/*
 * Turns HDMI audio plug broadcasts into display capability updates and HDMI state events, and
 * tracks whether the device is dreaming. On a plug event the display type comes from the HDCP
 * level, or is INTERNAL on devices with a built-in display. The intent is remembered, and
 * updateAudioCaps asks the subclass for an encoding and hands it, with the display type, to
 * DisplayCapsController. A main-looper retry handler then repeats the update up to three times,
 * one second apart, re-querying HDCP while the type is still unknown, none or clear. Subclasses
 * supply the encoding choice, HDMI state reporting and audio passthrough support.
 */
package device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.core.DeviceTraits;
import app.luna.LunaRenderer;

import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.luna.Native;

import logging.Logger;

import java.util.Arrays;

public abstract class HdmiBroadcastReceiver extends BroadcastReceiver {
    /**
     * Most recent plug intent. updateAudioCaps passes it to chooseAudioEncoding and, without fixed
     * encodings, reads its encoding list, also on retries.
     */
    private Intent lastIntent = null;

    protected final Context context;
    protected final BluetoothRouteCallback routeCallback;
    protected final DisplayCapsController capsController;
    protected final LunaDeviceProperties deviceProperties;
    private DreamingStopListener listener;

    /**
     * Written in onReceive and read by isDreaming. volatile makes the latest write visible to any
     * reading thread.
     */
    private volatile boolean dreaming = false;

    /**
     * Starts as UNKNOWN, which makes updateAudioCaps do nothing until a plug event sets a type.
     */
    private int displayType;
    private final RetryHandler retryHandler;

    public enum AudioPlugState {
        UNKNOWN,
        PLUGGED,
        UNPLUGGED
    }

    /**
     * Runs the callback on the main looper one second after startRetry and then once a second
     * until it has run maxAttempts times, so with 3 it fires at about 1, 2 and 3 seconds.
     * startRetry removes pending runs and resets the count, so a new plug event restarts the
     * sequence instead of running a second one beside it.
     */
    private static class RetryHandler extends Handler {
        private final int retryDelayMs = 1000;
        private final int maxAttempts = 3;
        private int attempts = 0;
        private Runnable retryTask = null;

        public RetryHandler(Runnable onRetry)
        {
            super(Looper.getMainLooper());

            retryTask = () -> {
                onRetry.run();

                attempts++;
                if (attempts < maxAttempts)
                    postDelayed(retryTask, retryDelayMs);
            };
        }

        public void cancelRetry() {
            removeCallbacks(retryTask);
        }

        public void startRetry() {
            cancelRetry();
            attempts = 0;
            postDelayed(retryTask, retryDelayMs);
        }
    }

    public interface DreamingStopListener {
        void onDreamingStopped();
    }

    public HdmiBroadcastReceiver(LunaDeviceProperties deviceProperties, Context context, DisplayCapsController capsController) {
        this.context = context;
        this.deviceProperties = deviceProperties;
        this.capsController = capsController;
        this.routeCallback = new BluetoothRouteCallback(context, capsController);

        this.displayType = Native.DISPLAY_TYPE_UNKNOWN;
        this.retryHandler = new RetryHandler(this::recheckDisplayCaps);
    }

    /**
     * HDCP 2.0 and 2.1 map to the 1.4 display type, and 2.2 and 2.3 map to the 2.2 type.
     * NO_DIGITAL_OUTPUT means no display, and any unlisted level falls back to CLEAR.
     */
    private int mapHdcpToDisplayType(int hdcpLevel) {
        switch (hdcpLevel) {
        case MediaDrm.HDCP_LEVEL_UNKNOWN:
            return Native.DISPLAY_TYPE_UNKNOWN;
        case MediaDrm.HDCP_NONE:
            return Native.DISPLAY_TYPE_CLEAR;
        case MediaDrm.HDCP_V1:
            return Native.DISPLAY_TYPE_HDCP_1_0;
        case MediaDrm.HDCP_V2:
        case MediaDrm.HDCP_V2_1:
            return Native.DISPLAY_TYPE_HDCP_1_4;
        case MediaDrm.HDCP_V2_2:
        case MediaDrm.HDCP_V2_3:
            return Native.DISPLAY_TYPE_HDCP_2_2;
        case MediaDrm.HDCP_NO_DIGITAL_OUTPUT:
            return Native.DISPLAY_TYPE_NONE;
        default:
            return Native.DISPLAY_TYPE_CLEAR;
        }
    }

    /**
     * A type already at an HDCP level or INTERNAL is kept. Only UNKNOWN, NONE or CLEAR are
     * re-queried, so an initial CLEAR that later reads HDCP_V2_2 becomes DISPLAY_TYPE_HDCP_2_2.
     * Caps are recomputed either way.
     */
    private void recheckDisplayCaps() {
        int newDisplayType = this.displayType;
        if (newDisplayType == Native.DISPLAY_TYPE_UNKNOWN || newDisplayType == Native.DISPLAY_TYPE_NONE
                || newDisplayType == Native.DISPLAY_TYPE_CLEAR) {
            int hdcpLevel = DeviceUtils.getHdcpLevel();
            Logger.debug("BaseBroadcastReceiver", String.format("getConnectedHdcpLevel() = %d", hdcpLevel));
            newDisplayType = mapHdcpToDisplayType(hdcpLevel);
        }

        Logger.debug("BaseBroadcastReceiver", "Recheck for late display caps changes (mDisplayType:" + newDisplayType + ")");
        this.displayType = newDisplayType;
        updateAudioCaps();
    }

    private void updateAudioCaps() {
        if (this.displayType == Native.DISPLAY_TYPE_UNKNOWN)
            return;

        if (this.displayType != Native.DISPLAY_TYPE_NONE) {
            int[] audioEncodingList;
            // Devices with fixed encodings use a hard-coded list, with E-AC3 JOC added from API P.
            // Other devices take the list from the plug intent's EXTRA_ENCODINGS.
            if (DeviceTraits.usesFixedAudioEncodings()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    audioEncodingList = new int[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_E_AC3, AudioFormat.ENCODING_E_AC3_JOC };
                } else {
                    audioEncodingList = new int[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_E_AC3 };
                }
            } else {
                audioEncodingList = lastIntent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
            }
            Logger.debug("BaseBroadcastReceiver", "Encoding List Received from the Intent is " + Arrays.toString(audioEncodingList));
            int audioType = chooseAudioEncoding(this.context, lastIntent, audioEncodingList);

            capsController.changeDisplayCaps(audioType, this.displayType);
            notifyHdmiState(LunaRenderer.StateEvent.STATE_EVENT_HDMI_CONNECTED);
        } else {
            // A disconnect is reported before the caps are cleared, while a connect is reported
            // after the caps are set.
            notifyHdmiState(LunaRenderer.StateEvent.STATE_EVENT_HDMI_DISCONNECTED);
            capsController.changeDisplayCaps(Native.DISPLAY_CAP_FLAGS_NONE, Native.DISPLAY_TYPE_NONE);
        }
    }

    public DisplayCapsController getCapsController() {
        return capsController;
    }

    public boolean isDreaming() {
        return dreaming;
    }

    public void onStarted() {}

    public void onStopped() {}

    /**
     * Devices with a built-in display stay INTERNAL and skip the HDCP query. Only an unplug with
     * an external display type sets NONE and stops retries. A plug, an unknown state, or any event
     * on an internal display restarts the retry sequence.
     */
    public void onPlugStateChanged(Intent intent, AudioPlugState state) {
        this.displayType = Native.DISPLAY_TYPE_INTERNAL;

        if (!this.deviceProperties.hasBuiltinDisplay()) {
            int hdcpLevel = DeviceUtils.getHdcpLevel();
            Logger.debug("BaseBroadcastReceiver", String.format("getConnectedHdcpLevel() = %d", hdcpLevel));
            this.displayType = mapHdcpToDisplayType(hdcpLevel);
        }

        if (this.displayType != Native.DISPLAY_TYPE_INTERNAL && state == AudioPlugState.UNPLUGGED) {
            this.displayType = Native.DISPLAY_TYPE_NONE;

            retryHandler.cancelRetry();
        }
        else {
            retryHandler.startRetry();
        }

        // Stored before updateAudioCaps, because it reads the encodings from lastIntent.
        lastIntent = intent;

        updateAudioCaps();
    }

    abstract protected void notifyHdmiState(LunaRenderer.StateEvent event);

    abstract protected int chooseAudioEncoding(Context context, Intent intent, int[] encodings);

    public void onDisplayCapsChanged(int width, int height, float refreshRate) {
    }

    abstract public boolean isAudioPassthroughSupported();

    public void setDreamListener(DreamingStopListener listener){
        this.listener =  listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("BaseBroadcastReceiver", intent.getAction());

        String action = intent.getAction();
        // Actions other than the three below are only logged.
        switch (action)
        {
            case AudioManager.ACTION_HDMI_AUDIO_PLUG:
                // A missing extra reads as -1 and becomes UNKNOWN, which onPlugStateChanged
                // handles like a plug.
                int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                Logger.debug("caps", "ACTION_HDMI_AUDIO_PLUG: " + state);
                AudioPlugState audioPlugState = AudioPlugState.UNKNOWN;

                if (state == 0) {
                    audioPlugState = AudioPlugState.UNPLUGGED;
                } else if (state == 1) {
                    audioPlugState = AudioPlugState.PLUGGED;
                }

                onPlugStateChanged(intent, audioPlugState);
                break;
            case Intent.ACTION_DREAMING_STARTED:
                Logger.debug("Lifecycle", "Intent Dreaming started");
                dreaming = true;
                break;
            case Intent.ACTION_DREAMING_STOPPED:
                Logger.debug("Lifecycle", "Intent Dreaming stopped");
                dreaming = false;
                listener.onDreamingStopped();
                break;
        }
    }
}
