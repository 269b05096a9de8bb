/*
 * Keeps the display caps controller's audio output mode in step with whether the selected
 * live-audio media route is Bluetooth, and tells the native layer each time a route is applied.
 * The constructor fills the bonded-device name set and then checks the route already selected, so
 * the mode is set before any callback arrives. After that, each onRouteSelected callback repeats
 * the check. Below API N a route counts as Bluetooth when its name matches a bonded device's name.
 * From N on, the route's device type decides and the name set stays empty.
 */
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.MediaRouter;
import android.os.Build;

import com.apple.atve.luna.Native;

import logging.Logger;

import java.util.HashSet;

public class BluetoothRouteCallback extends MediaRouter.SimpleCallback {
    private final Context context;
    private final DisplayCapsController capsController;
    /**
     * Names of bonded Bluetooth devices, used to recognise Bluetooth routes by name below API N.
     * The set is rebuilt when a route is added and loses an entry when a route with that name is
     * removed.
     */
    private final HashSet bluetoothDeviceNames = new HashSet();

    public BluetoothRouteCallback(Context context, DisplayCapsController capsController) {
        this.context = context;
        this.capsController = capsController;
        // Bonded names must be loaded first, because on older API levels the initial route check
        // below compares against them.
        loadBondedDevices();
        initializeBluetoothState();
    }

    private void initializeBluetoothState() {
        MediaRouter router = (MediaRouter)this.context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Only the route selected for live audio matters. When none is selected, the controller
        // keeps the mode it already has.
        MediaRouter.RouteInfo info = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        if (info != null) {
            boolean isBluetooth = this.isBluetoothRoute(info);
            Logger.debug("MediaRouterCallback", "initializeBluetoothAudioState  isBluetooth = " + isBluetooth + ",  info = " + info.toString());
            this.applyBluetoothRoute(isBluetooth);
        }
    }

    private boolean isBluetoothRoute(MediaRouter.RouteInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // A route whose name equals a bonded device's name, for example a headset's, is
            // treated as Bluetooth.
            return this.bluetoothDeviceNames.contains(info.getName().toString());
        }
        return info.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH;
    }

    private void applyBluetoothRoute(boolean isBluetooth) {
        if (isBluetooth) {
            // Bluetooth mode carries no audio flags. Clearing them before switching means the
            // record pushed in BT mode has none of the AC3/EAC3 bits. If BT is already active,
            // this call does the push itself, and setOutputMode then returns early.
            this.capsController.setFlagsForMode(DisplayCapsController.OutputMode.BT, 0);
            this.capsController.setOutputMode(DisplayCapsController.OutputMode.BT);
        } else {
            this.capsController.setOutputMode(DisplayCapsController.OutputMode.DEFAULT);
        }

        // Sent on every application, even when the output mode did not change.
        Native.audioOutputChanged(isBluetooth);
    }

    /**
     * Rebuilds the name set from the adapter's bonded devices and does nothing from API N on. If
     * getBondedDevices throws SecurityException, the stack trace is printed and the set stays as
     * it was when the exception was thrown.
     */
    private void loadBondedDevices() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            this.bluetoothDeviceNames.clear();
            BluetoothAdapter adapter = ((BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter != null) {
                try {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        String name = device.getName();
                        this.bluetoothDeviceNames.add(name);
                        Logger.info("MediaRouterCallback", "paired bluetooth device: " + name);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
        // A new route may belong to a newly bonded device, so the whole name set is rebuilt rather
        // than updated.
        this.loadBondedDevices();
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
        this.bluetoothDeviceNames.remove(info.getName().toString());
    }

    @Override
    public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
        boolean isBluetooth = this.isBluetoothRoute(info);
        Logger.debug("MediaRouterCallback", "onRouteSelected isBluetooth = " + isBluetooth + ",  info = " + info.toString());
        this.applyBluetoothRoute(isBluetooth);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
        // Unselection only logs. The mode changes when the next route's onRouteSelected arrives.
        boolean isBluetooth = this.isBluetoothRoute(info);
        Logger.debug("MediaRouterCallback", "onRouteUnselected isBluetooth = " + isBluetooth + ",  info = " + info.toString());
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        Logger.debug("MediaRouterCallback", "onRouteVolumeChanged");
    }
}
