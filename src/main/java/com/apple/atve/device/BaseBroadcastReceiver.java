/*
 * Handles system broadcasts for HDMI audio plug changes and for the screen saver (dreaming)
 * starting and stopping. For an HDMI plug event, the built-in-display flag, the plug state and the
 * level reported by an HdcpLevelDetectionTask are resolved into an external display id. That id
 * decides whether a connected or disconnected renderer event is dispatched and what
 * DisplayCapabilities records. Dreaming events toggle a flag readable through
 * getIsScreenSaverActive, and a stop also calls back into the registered LunaKeyPressCallback.
 * Subclasses supply the HDMI audio capability query and the renderer event dispatch.
 */
package com.apple.atve.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.apple.atve.generic.LunaDeviceProperties;
import android.util.Log;
import com.apple.atve.luna.LunaRenderer;

public class BaseBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = "BaseBroadcastReceiver";
    /**
     * Set only through registerLunaKeyPresscallback. It must be registered before a
     * dreaming-stopped broadcast arrives, since onReceive calls it without a null check.
     */
    private LunaKeyPressCallback mLunaKeyPressCallback;

    public interface LunaKeyPressCallback {
        boolean onKeyDown(int keyCode, KeyEvent event);
        boolean onKeyUp(int keyCode, KeyEvent event);
        void recoverFromDreamingCallback();
    }

    private final HdcpLevelDetectionTask mHdcpLevelDetectionTask;
    protected final LunaDeviceProperties mLunaDeviceProperties;
    protected final Context mContext;
    protected final DisplayCapabilities mDisplayCaps;
    protected final DeviceMediaRouterCallback mDeviceMediaRouterCallback;
    /**
     * Volatile so that a value written in onReceive is visible to threads calling
     * getIsScreenSaverActive.
     */
    private volatile boolean isScreenSaverActive = false;


    public BaseBroadcastReceiver(LunaDeviceProperties lunaDeviceProperties, Context context, DisplayCapabilities displayCaps) {
        mContext = context;
        mLunaDeviceProperties = lunaDeviceProperties;
        mDisplayCaps = displayCaps;
        mDeviceMediaRouterCallback = new DeviceMediaRouterCallback(context, displayCaps);
        // HDCP detection starts as soon as the receiver is constructed, before any broadcast is
        // received.
        mHdcpLevelDetectionTask = new HdcpLevelDetectionTask(context, this);
        mHdcpLevelDetectionTask.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.getAction());
        switch (intent.getAction()) {
            case AudioManager.ACTION_HDMI_AUDIO_PLUG:
                processAudioPlugEvent(context, intent);
                break;
            case Intent.ACTION_DREAMING_STARTED:
                Log.d("Lifecycle","Intent Dreaming started");
                this.isScreenSaverActive = true;
                break;
            case Intent.ACTION_DREAMING_STOPPED:
                Log.d("Lifecycle","Intent Dreaming stopped");
                this.isScreenSaverActive = false;
                mLunaKeyPressCallback.recoverFromDreamingCallback();
                break;
            default:
                break;
        }
    }

    public void registerLunaKeyPresscallback(LunaKeyPressCallback callback) {
        mLunaKeyPressCallback = callback;
    }

    public boolean getIsScreenSaverActive() {
        return this.isScreenSaverActive;
    }

    private void processAudioPlugEvent(Context context, Intent intent) {
        int pluggedState = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
        Log.d("caps", "ACTION_HDMI_AUDIO_PLUG: " + pluggedState);

        // 1 = built-in display, 2 = external HDMI sink, 0 = disconnected.
        boolean builtInDisplay = mLunaDeviceProperties.hasBuiltinDisplay();
        int externalId = builtInDisplay ? 1 : 2;
        if (builtInDisplay) {
            // Opt for the built in display over the HDMI path.
        } else if (pluggedState == 1) {
            // The sink is plugged in; stop any further hdcp check.
            mHdcpLevelDetectionTask.cancel();
        } else {
            // If not compatible, clear externalId so that event is dispatched as HDMI disconnected.
            switch (mHdcpLevelDetectionTask.getHdcpLevel()) {
                // Case 0 has no break, so after restarting detection it falls into the next cases
                // and also clears externalId; any other level leaves externalId at 2. Example: no
                // built-in display, plug state 0 and level 2 keep externalId at 2 and produce a
                // connected event.
                case 0: {
                    // Restart the hdcp detection task.
                    mHdcpLevelDetectionTask.start();
                }
                case Integer.MAX_VALUE:
                case 1: {
                    externalId = 0;
                    break;
                }
            }
        }

        // On connect the caps are changed before the connected event is dispatched; on disconnect
        // the event is dispatched first and the caps are then reset to 0 for id 0.
        if (externalId != 0) {
            int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
            int caps = getAudioCapabilitesHdmi(context, intent, encodings);
            mDisplayCaps.changeDisplayCaps(caps, externalId);
            dispatchRendererEvent(LunaRenderer.StateEvent.STATE_EVENT_HDMI_CONNECTED);
        } else {
            dispatchRendererEvent(LunaRenderer.StateEvent.STATE_EVENT_HDMI_DISCONNECTED);
            mDisplayCaps.changeDisplayCaps(0, 0);
        }
    }

    /**
     * Subclasses must override both this and dispatchRendererEvent. The base versions throw
     * RuntimeException, and processAudioPlugEvent calls dispatchRendererEvent on both branches, so
     * a plug event on a plain BaseBroadcastReceiver always ends in an exception.
     */
    protected int getAudioCapabilitesHdmi(Context context, Intent intent, int[] encodings) {
        throw new RuntimeException("getAudioCapabilitesHdmi not implemented");
    }

    protected void dispatchRendererEvent(LunaRenderer.StateEvent event) {
        throw new RuntimeException("dispatchRendererEvent not implemented");
    }


}
