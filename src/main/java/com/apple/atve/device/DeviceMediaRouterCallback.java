/*
 * Tracks which MediaRouter live-audio route is selected and tells DisplayCapabilities and the
 * native layer whether audio now goes to a Bluetooth device. Before Android N a route counts as
 * Bluetooth when its name matches a bonded Bluetooth device name. Those names are kept in a set
 * that is refreshed on construction and whenever a route is added. From N onward the route's own
 * device type decides. The constructor also reports the currently selected route once, so state is
 * set before any callback fires.
 */
package com.apple.atve.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.MediaRouter;
import android.media.MediaRouter.RouteInfo;
import android.os.Build;

import android.util.Log;
import com.apple.atve.luna.Native;

import java.util.HashSet;

public class DeviceMediaRouterCallback extends MediaRouter.SimpleCallback {
    public static final String TAG = "MediaRouterCallback";

    private final HashSet<String> mBluetoothDeviceNames;
    private final DisplayCapabilities mDisplayCaps;
    private final Context mContext;

    public DeviceMediaRouterCallback(Context context, DisplayCapabilities displayCaps) {
        mBluetoothDeviceNames = new HashSet<String>();
        mDisplayCaps = displayCaps;
        mContext = context;
        // The name set is filled first because isBluetoothDevice, called from
        // initializeBluetoothAudioState, depends on it below Android N.
        updateBluetoothDeviceSet();
        initializeBluetoothAudioState();
    }

    private void initializeBluetoothAudioState() {
        MediaRouter router = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        RouteInfo routeInfo = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        if (routeInfo != null) {
            boolean isBTSelected = isBluetoothDevice(routeInfo);
            Log.d(TAG, "initializeBluetoothAudioState  isBluetooth = "+isBTSelected+
            ",  info = "+routeInfo);
            setAudioRouteSelected(isBTSelected);
        }
    }

    private boolean isBluetoothDevice(RouteInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return mBluetoothDeviceNames.contains(info.getName().toString());
        } else {
            return info.getDeviceType() == RouteInfo.DEVICE_TYPE_BLUETOOTH;
        }
    }
    private void setAudioRouteSelected(boolean selected) {
        // Only the Bluetooth case records audio caps (0) before the selection; the native layer is
        // told the same boolean in both cases.
        if (selected) {
            mDisplayCaps.setAudioCaps(DisplayCapabilities.AudioTypes.BT, 0);
            mDisplayCaps.setSelectedAudio(DisplayCapabilities.AudioTypes.BT);
        }
        else
            mDisplayCaps.setSelectedAudio(DisplayCapabilities.AudioTypes.DEFAULT);

        Native.audioOutputChanged(selected);
    }


    @Override
    public void onRouteSelected(MediaRouter router, int type, RouteInfo info) {
        boolean isBTSelected = isBluetoothDevice(info);
        Log.d(TAG, "onRouteSelected isBluetooth = "+isBTSelected+",  info = "+info);
        setAudioRouteSelected(isBTSelected);
    }

    private void updateBluetoothDeviceSet() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Cleared before the rescan so that devices no longer bonded drop out; if
            // getBondedDevices throws a SecurityException the set stays empty. From Android N
            // onward nothing ever adds to the set.
            mBluetoothDeviceNames.clear();
            final BluetoothAdapter adapter = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if(adapter != null){
                try {
                    for (final BluetoothDevice device : adapter.getBondedDevices()) {
                        final String name = device.getName();
                        mBluetoothDeviceNames.add(name);
                        Log.v(TAG, "paired bluetooth device: " + name);
                    }
                } catch (final SecurityException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRouteRemoved(MediaRouter router, RouteInfo info) {
        mBluetoothDeviceNames.remove(info.getName().toString());
    }

    @Override
    public void onRouteAdded(MediaRouter router, RouteInfo info) {
        updateBluetoothDeviceSet();
    }

    /**
     * Only logs; the selected-audio state changes only when onRouteSelected reports the new route.
     */
    @Override
    public void onRouteUnselected(MediaRouter router, int type, RouteInfo info) {
        boolean isBTSelected = isBluetoothDevice(info);
        Log.d(TAG, "onRouteUnselected isBluetooth = "+isBTSelected+",  info = "+info);
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, RouteInfo info) {
        Log.d(TAG, "onRouteVolumeChanged");
    }
}
