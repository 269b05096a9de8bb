/*
 * Static device queries used by the display and HDMI code: a memory tier for the native layer, the
 * HDCP level of the connected output, hidden system properties read by reflection, and receiver
 * registration across API levels. getHdcpLevel and getSystemProperty catch their expected failures
 * and return a default, HDCP_LEVEL_UNKNOWN or null, instead of throwing.
 */
package device;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import app.core.LunaApplication;

import com.apple.atve.luna.Native;

import logging.Logger;

import java.lang.reflect.Method;

public abstract class DeviceUtils {
    /**
     * Captured once at class load. The methods below read Build.VERSION.SDK_INT directly rather
     * than this field.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Returns the low group for a low-RAM device or under 1.2e9 bytes of total memory, and the
     * medium group otherwise.
     */
    public static int getMemoryTier() {
        ActivityManager activityManager = (ActivityManager)LunaApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        Logger.warn("DeviceProperties", "info" + mi.availMem  + " low:" + mi.threshold + " total: " + mi.totalMem);

        // The platform's low-RAM flag is checked first, so it wins regardless of how much memory
        // is installed.
        if (activityManager.isLowRamDevice()) {
            Logger.warn("DeviceProperties", "Device is a low memory device as per the config!");
            return Native.DEVICE_MEMORY_GROUP_LOW;
        }

        // Worked example: 1,073,741,824 bytes (1 GiB) is below 1,200,000,000 and gives the low
        // group, while 2 GiB gives medium.
        if (mi.totalMem  < 1200000000) {
            return Native.DEVICE_MEMORY_GROUP_LOW;
        }

        return Native.DEVICE_MEMORY_GROUP_MEDIUM;
    }

    /**
     * Opens a MediaDrm for the scheme in DisplayCapsController.WIDEVINE_UUID and returns a
     * MediaDrm HDCP constant. From API P the framework reports the connected level directly.
     * Earlier levels map the hdcpLevel property string by hand, and any string not listed leaves
     * HDCP_LEVEL_UNKNOWN. An unsupported scheme also yields HDCP_LEVEL_UNKNOWN.
     */
    public static int getHdcpLevel() {
        int connectedHdcpLevel = MediaDrm.HDCP_LEVEL_UNKNOWN;

        try {
            MediaDrm drm = new MediaDrm(DisplayCapsController.WIDEVINE_UUID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                connectedHdcpLevel = drm.getConnectedHdcpLevel();
                drm.release();
            } else {
                String hdcpLevel = drm.getPropertyString("hdcpLevel");
                Logger.debug("DeviceUtils", "hdcpLevel: " + hdcpLevel +
                        " securitylevel: " + drm.getPropertyString("securityLevel") +
                        " maxHdcpLevel " + drm.getPropertyString("maxHdcpLevel"));
                switch (hdcpLevel) {
                    case "Unprotected":
                        connectedHdcpLevel = MediaDrm.HDCP_NONE;
                        break;
                    case "Disconnected":
                        connectedHdcpLevel = MediaDrm.HDCP_NO_DIGITAL_OUTPUT;
                        break;
                    case "HDCP-1.x":
                        connectedHdcpLevel = MediaDrm.HDCP_V1;
                        break;
                    case "HDCP-2.0":
                        connectedHdcpLevel = MediaDrm.HDCP_V2;
                        break;
                    case "HDCP-2.1":
                        connectedHdcpLevel = MediaDrm.HDCP_V2_1;
                        break;
                    case "HDCP-2.2":
                        connectedHdcpLevel = MediaDrm.HDCP_V2_2;
                        break;
                    case "HDCP-2.3":
                        connectedHdcpLevel = MediaDrm.HDCP_V2_3;
                        break;
                }
                // Released on both branches once the level has been read.
                drm.release();
            }
        } catch (UnsupportedSchemeException e) {
            Logger.debug("DeviceUtils", "Failed getHdcpLevel: " + e.getMessage());
        }

        return connectedHdcpLevel;
    }

    /**
     * Calls android.os.SystemProperties.get through reflection because that class is hidden from
     * the public SDK. invoke is passed the Class object as receiver, which is ignored for a static
     * method. Any reflection failure is printed and yields null, and getDisplaySize treats null as
     * an unset key.
     */
    public static String getSystemProperty(String key) {
        String value = null;
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            value = (String) getMethod.invoke(clazz, key);
        } catch (Exception e) {
            System.out.println("Failed to read system property " + key + " " + e);
        }
        return value;
    }

    /**
     * On API 34 (UPSIDE_DOWN_CAKE) and later the receiver is registered with RECEIVER_EXPORTED,
     * and earlier levels use the overload without flags. Both return the first matching sticky
     * intent, or null if there is none.
     */
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }
}
