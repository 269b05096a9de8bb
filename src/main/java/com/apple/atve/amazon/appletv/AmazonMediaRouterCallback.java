/*
 * Follows the selected audio output route and switches the shared caps object between its BT and
 * DEFAULT audio caps. Selecting a Bluetooth route sets the BT caps to 0, so no passthrough format
 * is advertised, and then informs native code through a reflective call. Below API N, a route
 * counts as Bluetooth when its name is in a set of bonded Bluetooth device names, which route add
 * and remove events keep up to date. From N on, the route's device type decides.
 */
package com.apple.atve.amazon.appletv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.MediaRouter;
import android.os.Build;

import com.apple.atve.device.DisplayCapabilities;
import android.util.Log;
import com.apple.atve.luna.Native;

import java.util.HashSet;

public class AmazonMediaRouterCallback extends MediaRouter.SimpleCallback
{
    private final AmazonChangeDisplayCaps mDisplayCaps;
    private final Context mContext;
    private final HashSet<String> m_bluetoothDeviceNames = new HashSet<>();

    public AmazonMediaRouterCallback(Context context, AmazonChangeDisplayCaps dispalyCaps) {
        super();
        mContext = context;
        mDisplayCaps = dispalyCaps;
        // The name set must be filled before the initial route check, because below N that check
        // looks names up in it.
        updateBluetoothDeviceSet();
        initializeBluetoothAudioState();    //get current selected routeInfo
    }

    private void initializeBluetoothAudioState() {
        MediaRouter mediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo info = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        if (info != null) {
            boolean isBluetooth = isBluetoothDevice(info);

            Log.d("MediaRouterCallback", "initializeBluetoothAudioState  isBluetooth = " + isBluetooth + ",  info = " + info);
            setAudioRouteSelected(isBluetooth);
        }
    }

    /**
     * On N and later, only device type 3 counts as Bluetooth, and the name set is not used.
     */
    private boolean isBluetoothDevice(MediaRouter.RouteInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return m_bluetoothDeviceNames.contains(info.getName().toString());
        } else {
            return (info.getDeviceType() == 3);
        }
    }

    private void setAudioRouteSelected(boolean isBluetoothSelected) {
        if (isBluetoothSelected)
        {
            // The BT caps are written before the route is selected. If BT is already selected,
            // setAudioCaps sends the update; otherwise setsSelectedAudio sends it when it switches
            // the route.
            mDisplayCaps.setAudioCaps(DisplayCapabilities.AudioTypes.BT, 0);
            mDisplayCaps.setsSelectedAudio(DisplayCapabilities.AudioTypes.BT);
        }
        else
        {
            mDisplayCaps.setsSelectedAudio(DisplayCapabilities.AudioTypes.DEFAULT);
        }
        // Invoked reflectively, so a native class without audioOutputChanged only logs a warning.
        // The null target means a static method is called.
        try {
            Native.class.getDeclaredMethod("audioOutputChanged", boolean.class)
                    .invoke(null, isBluetoothSelected);
        } catch (NoSuchMethodException e) {
            Log.w("MediaRouterCallback", "Native.audioOutputChanged does not exist");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRouteSelected (MediaRouter router, int type, MediaRouter.RouteInfo info) {
        boolean isBluetooth = isBluetoothDevice(info);
        Log.d("MediaRouterCallback", "onRouteSelected isBluetooth = " + isBluetooth + ",  info = " + info);

        setAudioRouteSelected(isBluetooth);
    }

    /**
     * Below N, rebuilds the name set from the bonded devices. On later versions it does nothing,
     * since names are not used there.
     */
    private void updateBluetoothDeviceSet() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            m_bluetoothDeviceNames.clear();
            BluetoothAdapter btAdapter = ((BluetoothManager) App.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (btAdapter != null) {
                try {
                    for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                            String s = device.getName();
                            m_bluetoothDeviceNames.add(s);
                    }
                } catch (SecurityException e) {
                    // skip the scan if the Bluetooth permission is missing
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRouteRemoved (MediaRouter router, MediaRouter.RouteInfo info) {
        // Removes by name at every API level, even though the set is filled only below N.
        m_bluetoothDeviceNames.remove(info.getName().toString());
    }

    @Override
    public void onRouteAdded (MediaRouter router, MediaRouter.RouteInfo info) {
        updateBluetoothDeviceSet();
    }

    @Override
    public void onRouteUnselected (MediaRouter router, int type, MediaRouter.RouteInfo info) {
        // Only logs; the caps change when onRouteSelected fires.
        boolean isBluetooth = isBluetoothDevice(info);
        Log.d("MediaRouterCallback", "onRouteUnselected isBluetooth = " + isBluetooth + ",  info = " + info);

    }

    @Override
    public void onRouteVolumeChanged (MediaRouter router, MediaRouter.RouteInfo info) {
        Log.d("MediaRouterCallback", "onRouteVolumeChanged");

    }
}
