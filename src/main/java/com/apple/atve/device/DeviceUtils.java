/*
 * Static helpers that query the platform for device facts. They read a system property through
 * reflection, read the HDCP level of the connected output from a Widevine MediaDrm instance, and
 * return the HDR formats of the default display as a bit set of Native display-capability flags.
 */
package com.apple.atve.device;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.view.Display;

import android.util.Log;

import com.apple.atve.luna.Native;

import device.DisplayCapsController;

import java.lang.reflect.Method;

public class DeviceUtils {
    private final static String TAG = "DeviceUtils";

    /**
     * android.os.SystemProperties is reached by reflection; any exception during lookup or
     * invocation is printed and turned into a null return.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String)get.invoke(systemProperties, key);
        } catch(Exception e) {
            System.out.println("Failed to read system property " + key + " " + e);
            return null;
        }
    }

    /**
     * Starts from HDCP_LEVEL_UNKNOWN and returns it whenever no level is found, including when the
     * Widevine scheme is unsupported.
     */
    public static int getHdcpLevel() {
        int connectedHdcpLevel = MediaDrm.HDCP_LEVEL_UNKNOWN;
        try {
            MediaDrm mediaDrm = new MediaDrm(DisplayCapsController.WIDEVINE_UUID);
            // From Android P the MediaDrm API reports the level directly and the instance is
            // closed. Earlier versions read the hdcpLevel property string and release the instance
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                connectedHdcpLevel = mediaDrm.getConnectedHdcpLevel();
                mediaDrm.close();
            } else {
                String hdcpLevelString = mediaDrm.getPropertyString("hdcpLevel");
                Log.d(TAG, "hdcpLevel: " + hdcpLevelString);
                // Maps the strings onto the MediaDrm HDCP constants. Unlisted strings keep
                // HDCP_LEVEL_UNKNOWN.
                switch (hdcpLevelString) {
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
                    case "Disconnected":
                        connectedHdcpLevel = MediaDrm.HDCP_NO_DIGITAL_OUTPUT;
                        break;
                    // Unprotected matches but sets nothing, so it also returns HDCP_LEVEL_UNKNOWN.
                    case "Unprotected":
                        break;
                }
                mediaDrm.release();
            }
        } catch (UnsupportedSchemeException e) {
            Log.d(TAG, "Failed getHdcpLevel: " + e.getMessage());
            connectedHdcpLevel = MediaDrm.HDCP_LEVEL_UNKNOWN;
        }
        return connectedHdcpLevel;
    }

    /**
     * Returns 0 below Android N or when no DisplayManager is available. Otherwise it ORs one
     * Native flag per recognised HDR type of the default display. Example: a display reporting
     * HDR10 and Dolby Vision yields the HDR10 flag OR the Dolby Vision flag, and unknown types are
     * only logged.
     */
    public static int getHdrSupportFlags(Context context) {
        System.out.println("Checking HDR capabilities:");
        int hdrEncodings = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager == null) {
                return hdrEncodings;
            }

            final int[] supportedHdrTypes = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getHdrCapabilities().getSupportedHdrTypes();
            // A type reported twice changes nothing, since OR-ing the same flag again leaves the
            // result unchanged.
            for (final int type : supportedHdrTypes) {
                switch (type) {
                    case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                        hdrEncodings |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION;
                        Log.d("caps", "\tDoVi");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_HDR10:
                        hdrEncodings |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10;
                        Log.d("caps", "\tHDR10");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS:
                        hdrEncodings |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10_PLUS;
                        Log.d("caps", "\tHDR10Plus");
                        break;
                    default:
                        Log.d("caps", "\tUnknown(" + type + ")");
                        break;
                }
            }
        }
        return hdrEncodings;
    }
}
