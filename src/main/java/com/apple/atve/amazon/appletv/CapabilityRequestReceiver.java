package com.apple.atve.amazon.appletv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import device.DeviceUtils;
import logging.Logger;

/**
 * Launcher integration: tells the Fire TV launcher how to start playback in this app, when it is
 * first registered and whenever the launcher asks for the app's capabilities.
 */
public class CapabilityRequestReceiver extends BroadcastReceiver {
    public static final String ACTION_REQUEST_CAPABILITIES = "com.amazon.device.REQUEST_CAPABILITIES";
    public static final String ACTION_CAPABILITIES = "com.amazon.device.CAPABILITIES";
    public static final String LAUNCHER_PACKAGE = "com.amazon.tv.launcher";

    private boolean registered = false;

    /**
     * Registering again while registered does nothing, so the receiver is never doubled.
     */
    public void register(Activity activity) {
        if (registered) {
            return;
        }
        DeviceUtils.registerReceiverCompat(activity.getApplicationContext(), this, new IntentFilter(ACTION_REQUEST_CAPABILITIES));
        registered = true;
        broadcastCapabilities(activity.getApplicationContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("CapabilityRequest", "capability request from " + intent.getPackage());
        broadcastCapabilities(context);
    }

    private void broadcastCapabilities(Context context) {
        Intent capabilities = new Intent(ACTION_CAPABILITIES);
        capabilities.setPackage(LAUNCHER_PACKAGE);
        capabilities.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", Intent.ACTION_VIEW);
        capabilities.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", context.getPackageName());
        capabilities.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", MainActivity.class.getName());
        capabilities.putExtra("amazon.intent.extra.PLAY_INTENT_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(capabilities);
    }
}
