/*
 * Holds the audio caps of the DEFAULT and BT output routes and merges the selected route's caps
 * into the display capabilities sent to native code. changeDisplayCaps builds a fresh caps record
 * from system properties and HDR support. setAudioCaps and setsSelectedAudio then re-send the last
 * record with new audio bits. All state is static, so every instance shares the per-route caps,
 * the selected route and the last record sent. Until changeDisplayCaps has run once, audio updates
 * are stored but nothing is sent.
 */
package com.apple.atve.amazon.appletv;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.apple.atve.device.DisplayCapabilities;
import com.apple.atve.generic.LunaDeviceProperties;
import android.util.Log;
import com.apple.atve.luna.Native;

import java.lang.reflect.Method;

/**
 * The setAudioCaps is overridden here, to keep track of the audio caps for all
 * audio routes and update the displayCaps
 */
public class AmazonChangeDisplayCaps extends DisplayCapabilities {
    private final static String TAG = "AmazonDisplayCaps";

    private static int sDefaultAudioCap = 0;
    private static int sBtAudioCap;

    private static AudioTypes sSelectedAudio = AudioTypes.DEFAULT;
    private static Native.DisplayCaps sLastDisplayCaps = null;

    /**
     * Switching routes re-sends the last record with the new route's audio bits. Selecting the
     * route that is already selected does nothing.
     */
    public void setsSelectedAudio(AudioTypes audioType) {
        if (audioType == sSelectedAudio) {
            return;
        }
        sSelectedAudio = audioType;
        updateDisplayCaps(sLastDisplayCaps);
    }

    public AmazonChangeDisplayCaps(Context context, LunaDeviceProperties deviceProps) {
        super(context, deviceProps);
    }

    //public to override DisplayCapabilities setAudioCaps
    @Override
    public void setAudioCaps(AudioTypes audioType, int audioCaps)
    {
        // Other route types are not stored. They are still re-sent below if they are the selected
        // route, and then contribute no audio bits.
        switch (audioType) {
            case DEFAULT:
                sDefaultAudioCap = audioCaps;
                break;
            case BT:
                sBtAudioCap = audioCaps;
                break;
            default:
                break;
        }
        //update displayCaps if the modified audioType is current selected
        if (audioType == sSelectedAudio) {
            updateDisplayCaps(sLastDisplayCaps);
        }
    }

    /**
     * Masks with 0xe0 so that only bits 5 to 7 (AC-3, EAC-3, Atmos) leave this class, e.g. a
     * stored 0x1E5 returns 0xE0. Types other than DEFAULT and BT give 0.
     */
    @Override
    public int getAudioCaps(AudioTypes audioType) {
        switch (audioType) {
            case DEFAULT:
                return (sDefaultAudioCap & 0xe0);
            case BT:
                return (sBtAudioCap & 0xe0);

            default:
                return 0;
        }
    }

    @Override
    public void changeDisplayCaps(int audioFlag, int displayType) {
        Log.d(TAG, String.format("changeDisplayCaps with audioType: %d and displayType: %d", audioFlag, displayType));
        // The raw flag is stored as the DEFAULT caps. It is masked later in getAudioCaps, so bits
        // outside 5 to 7 are dropped.
        sDefaultAudioCap = audioFlag;
        Native.DisplayCaps displayCaps = new Native.DisplayCaps();
        displayCaps.displayType = displayType;
        displayCaps.flags = 0;
        displayCaps.displayWidth = 0;
        displayCaps.displayHeight = 0;
        displayCaps.hdcpVersion = 0;
        // A displayType of 0 sends a record with zero size, HDCP and HDR flags, but it still
        // carries the selected route's audio bits.
        if (displayType != 0)
        {
            String hdcpSupport = getSystemProperty("sys.display-hdcp");
            String [] displaySizeProperties = new String[] {"sys.display-size", "vendor.display-size"};
            // The first property that parses wins and the loop breaks. For example "1920X1080" is
            // lowercased and split on "x" into 1920 and 1080. A null or malformed value throws,
            // the exception is caught, and the next property is tried.
            for (String dspSz: displaySizeProperties)
            {
                String szStr = getSystemProperty(dspSz);
                try
                {
                    String pattern = "x";
                    String[] szArray = szStr.toLowerCase().split(pattern);
                    displayCaps.displayWidth = Integer.parseInt(szArray[0]);
                    displayCaps.displayHeight = Integer.parseInt(szArray[1]);
                    Log.d("caps", String.format("DisplaySize '%s' HDCP support '%s'", szStr, hdcpSupport));
                    break;
                }
                catch (Exception e)
                {
                    // fall back to 1280x720 when neither property can be parsed
                    if (dspSz.equals(displaySizeProperties[1]))
                    {
                        displayCaps.displayWidth = 1280;
                        displayCaps.displayHeight = 720;
                        Log.d("caps", String.format("Failed to parse sys.display-size and vendor.display-size = '%s' defaulting to %dx%d", szStr, displayCaps.displayWidth, displayCaps.displayHeight));
                    }
                }
            }
            try
            {
                // A null property also throws NumberFormatException here, so a missing value takes
                // the default.
                displayCaps.hdcpVersion = Integer.parseInt(hdcpSupport);
            }
            catch (NumberFormatException e)
            {
                // fall back to a default HDCP version
                displayCaps.hdcpVersion = 10;
                Log.d("caps", String.format("Failed to parse sys.display-hdcp = '%s' defaulting to %d", hdcpSupport, displayCaps.hdcpVersion));
            }

            displayCaps.flags |= getHdrSupportFlags();
        }
        updateDisplayCaps(displayCaps);
    }

    /**
     * The record is changed in place and kept as sLastDisplayCaps, so later route or caps changes
     * reuse it. Clearing bits 5 to 7 first stops a previous route's bits from remaining.
     */
    private void updateDisplayCaps(Native.DisplayCaps displayCaps) {
        if (displayCaps == null) {
            return;
        }
        displayCaps.flags &= ~0xe0;
        displayCaps.flags |= getAudioCaps(sSelectedAudio);

        // The two checks must run in this order so that Atmos cascades: 0x80 becomes 0xC0 after
        // this step and 0xE0 after the next one.
        if ((displayCaps.flags & (1 << 7)) != 0 && (displayCaps.flags & (1 << 6)) == 0) {
            Log.d("caps", "EAC-3 - force EAC3 support");
            displayCaps.flags |= (1 << 6);
        }

        if ((displayCaps.flags & (1 << 6)) != 0 && (displayCaps.flags & (1 << 5)) == 0) {
            Log.d("caps", "EAC-3 - force AC3 support");
            displayCaps.flags |= (1 << 5);
        }

        Native.displayCapsChanged(displayCaps);
        sLastDisplayCaps = displayCaps;

    }

    /**
     * Calls the static SystemProperties.get(String) through reflection, because the class is not
     * in the public SDK. Any failure is printed and returns null, and callers handle null through
     * their own catch blocks.
     */
    private static String getSystemProperty(String key)
    {
        String answer = null;

        try
        {
            // retrieve SystemProperties class Type
            Class<?> spType = Class.forName("android.os.SystemProperties");

            // Get methods.
            Method getMethod = spType.getMethod("get", new Class[]{String.class});

            // Invoke the methods.
            answer = (String) getMethod.invoke(spType, key);
        }
        catch (Exception e)
        {
            System.out.println("Failed to read system property " + key + " " + e);
            return null;
        }
        return answer;
    }

    /**
     * Returns bit 0 for HDR10, bit 1 for Dolby Vision and bit 2 for HDR10+, read from the default
     * display (id 0). On API levels below N it returns 0, and other HDR types are only logged.
     */
    private static int getHdrSupportFlags()
    {
        System.out.println("Checking HDR capabilities:");
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            DisplayManager dm = (DisplayManager) App.getContext().getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null)
            {
                return 0;
            }
            Display.HdrCapabilities hdr = dm.getDisplay(0).getHdrCapabilities();
            for (int hdrType : hdr.getSupportedHdrTypes())
            {
                switch (hdrType)
                {
                    case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS:
                        flags |= 4; //HDR10+
                        Log.d("caps", "\tHDR10Plus");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                        flags |= 2; //DOLBY_VISION
                        Log.d("caps", "\tDoVi");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_HDR10:
                        flags |= 1; //HDR10
                        Log.d("caps", "\tHDR10");
                        break;
                    default:
                        Log.d("caps", "\tUnknown(" + hdrType + ")");
                        break;
                }
            }
        }
        return flags;
    }
}
