package com.apple.atve.device;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.view.Display;

import android.util.Log;

import device.DisplayCapsController;

import java.lang.reflect.Method;

public class DeviceUtils {
    private final static String TAG = "DeviceUtils";

    /**
     * Reads a hidden platform property through reflection. Any failure, including a missing class
     * or method, returns null.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // SystemProperties.get is static, so the object passed to invoke is ignored.
            return (String)get.invoke(systemProperties, key);
        } catch(Exception e) {
            System.out.println("Failed to read system property " + key + " " + e);
            return null;
        }
    }

    /**
     * Returns 0 when the level is unknown or unprotected, or when Widevine is unsupported. Returns
     * Integer.MAX_VALUE when "Disconnected" is reported.
     */
    public static int getHdcpLevel() {
        int eottHdcpLevel = 0;
        try {
            MediaDrm mediaDrm = new MediaDrm(DisplayCapsController.WIDEVINE_UUID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                eottHdcpLevel = mediaDrm.getConnectedHdcpLevel();
                mediaDrm.close();
            } else {
                String eottHdcpLevelString = mediaDrm.getPropertyString("hdcpLevel");
                Log.d(TAG, "hdcpLevel: " + eottHdcpLevelString);
                // Maps the strings onto the MediaDrm HDCP constants: "HDCP-2.2" gives 5, like
                // HDCP_V2_2, and "Disconnected" matches HDCP_NO_DIGITAL_OUTPUT. Unlisted strings
                // keep 0.
                switch (eottHdcpLevelString) {
                    case "HDCP-1.x":
                        eottHdcpLevel = 2;
                        break;
                    case "HDCP-2.0":
                        eottHdcpLevel = 3;
                        break;
                    case "HDCP-2.1":
                        eottHdcpLevel = 4;
                        break;
                    case "HDCP-2.2":
                        eottHdcpLevel = 5;
                        break;
                    case "HDCP-2.3":
                        eottHdcpLevel = 6;
                        break;
                    case "Disconnected":
                        eottHdcpLevel = Integer.MAX_VALUE;
                        break;
                    case "Unprotected":
                        break;
                }
                mediaDrm.release();
            }
        } catch (UnsupportedSchemeException e) {
            Log.d(TAG, "Failed getHdcpLevel: " + e.getMessage());
            eottHdcpLevel = 0;
        }
        return eottHdcpLevel;
    }

    /**
     * Bit flags: HDR10 is 1, Dolby Vision 2 and HDR10+ 4, so a display with HDR10 and Dolby Vision
     * gives 3. Below API 24, or without a DisplayManager, the result is 0.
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
            for (final int type : supportedHdrTypes) {
                switch (type) {
                    case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                        hdrEncodings |= 2;
                        Log.d("caps", "\tDoVi");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_HDR10:
                        hdrEncodings |= 1;
                        Log.d("caps", "\tHDR10");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS:
                        hdrEncodings |= 4;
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
