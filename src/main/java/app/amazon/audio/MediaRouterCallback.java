/*
 * Watches the media router and, whenever a live audio route is selected, sets the caps
 * controller's output mode to Bluetooth or default, then calls Native.audioOutputChanged through
 * reflection if that method exists. The constructor loads bonded device names before reading the
 * selected route, because below API 24 a route counts as Bluetooth only when its name matches a
 * bonded device. From API 24 the route's device type decides.
 */
package app.amazon.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.MediaRouter;
import android.os.Build;

import com.apple.atve.amazon.appletv.App;
import com.apple.atve.luna.Native;

import device.DisplayCapsController;
import logging.Logger;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class MediaRouterCallback extends MediaRouter.SimpleCallback {

    /**
     * Names of bonded Bluetooth devices; filled only below API 24, so from API 24 it stays empty.
     */
    private final HashSet bluetoothDeviceNames = new HashSet();
    private final Context context;
    private final DisplayCapsController audioRouteManager;

    public MediaRouterCallback(Context context, DisplayCapsController audioRouteManager)
    {
        this.context = context;
        this.audioRouteManager = audioRouteManager;
        loadBondedBluetoothNames();
        initializeBluetoothState();
    }

    private void initializeBluetoothState()
    {
        MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo routeInfo = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        if (routeInfo != null) {
            boolean bluetooth = isBluetoothRoute(routeInfo);
            Logger.debug("MediaRouterCallback", "initializeBluetoothAudioState "+" isBluetooth = "+bluetooth+", "+" info = "+routeInfo);
            applyAudioOutput(bluetooth);
        }
    }

    private boolean isBluetoothRoute(final MediaRouter.RouteInfo info)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return bluetoothDeviceNames.contains(info.getName().toString());
        } else {
            return (info.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH);
        }
    }

    private void applyAudioOutput(final boolean bluetooth)
    {
        if (bluetooth) {
            // The Bluetooth mode's flags are zeroed before switching to it, so no audio capability
            // bits are reported for Bluetooth output.
            audioRouteManager.setFlagsForMode(DisplayCapsController.OutputMode.BT, 0);
            audioRouteManager.setOutputMode(DisplayCapsController.OutputMode.BT);
        } else {
            audioRouteManager.setOutputMode(DisplayCapsController.OutputMode.DEFAULT);
        }

        // Reflection lets this run against a Native class that lacks audioOutputChanged; that case
        // only logs a warning, and other failures are printed. The null receiver requires the
        // method to be static.
        try {
            Class c = Native.class;
            Method m = c.getDeclaredMethod("audioOutputChanged", boolean.class);
            m.invoke(null, bluetooth);
        } catch (NoSuchMethodException e) {
            Logger.warn("MediaRouterCallback", "Native.audioOutputChanged does not exist");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBondedBluetoothNames()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Cleared first so the set holds only devices bonded at this load.
            bluetoothDeviceNames.clear();
            BluetoothAdapter adapter = ((BluetoothManager) App.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter != null) {
                try {
                    Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                    for (BluetoothDevice device : bonded) {
                        final String name = device.getName();
                        bluetoothDeviceNames.add(name);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route)
    {
        // A new route may belong to a newly bonded device, so the name list is reloaded.
        loadBondedBluetoothNames();
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route)
    {
        // Removes the route's name so that name no longer counts as Bluetooth.
        bluetoothDeviceNames.remove(route.getName().toString());
    }

    @Override
    public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info)
    {
        final boolean bluetooth = isBluetoothRoute(info);
        Logger.debug("MediaRouterCallback", "onRouteSelected"+" isBluetooth = "+bluetooth+", "+" info = "+info);
        applyAudioOutput(bluetooth);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info)
    {
        // Only logs; the output mode changes only on selection and at construction.
        final boolean bluetooth = isBluetoothRoute(info);
        Logger.debug("MediaRouterCallback", "onRouteUnselected"+" isBluetooth = "+bluetooth+", "+" info = "+info);
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info)
    {
        Logger.debug("MediaRouterCallback", "onRouteVolumeChanged");
    }

}
