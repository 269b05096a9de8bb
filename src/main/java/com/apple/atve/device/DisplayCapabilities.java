/*
 * Builds the display capability record passed to the native layer. changeDisplayCaps fills a new
 * Native.DisplayCaps with the display type, the screen size from system properties or display
 * modes, an HDCP version and HDR flags. updateDisplayCaps then merges in the audio bits of
 * whichever output is selected and calls Native.displayCapsChanged. The last record sent is kept,
 * so setSelectedAudio and setAudioCaps can resend it with new audio bits without querying the
 * display again. Audio capabilities use bits 0x20, 0x40 and 0x80 of flags and are kept per output
 * type in two fields; HDR support uses bits 1, 2 and 4.
 */
package com.apple.atve.device;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Size;
import android.view.Display;

import com.apple.atve.generic.LunaDeviceProperties;
import android.util.Log;
import com.apple.atve.luna.Native;

import java.util.UUID;

public class DisplayCapabilities {
    private static final String TAG = "DisplayCaps";

    public enum AudioTypes {
        DEFAULT,
        BT
    }

    public static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

    /**
     * Output whose audio bits are merged into flags; changing it resends the last record.
     */
    protected AudioTypes mSelectedAudio = AudioTypes.DEFAULT;
    /**
     * Raw audio capability values, one per output; only bits 0xe0 are ever used, through
     * getAudioCaps.
     */
    protected int mDefaultAudioCap = 0;
    protected int mBtAudioCap = 0;
    private final Context mContext;
    private final LunaDeviceProperties mDeviceProperties;
    /**
     * Record last passed to the native layer, null until the first changeDisplayCaps call; later
     * audio updates modify this same object in place.
     */
    private Native.DisplayCaps mLastDisplayCaps;

    public DisplayCapabilities(Context context, LunaDeviceProperties deviceProperties) {
        mContext = context;
        mDeviceProperties = deviceProperties;
    }

    public void setSelectedAudio(AudioTypes selectedAudio) {
        // Same output again: nothing changes, so the native layer is not sent identical flags.
        if (selectedAudio == mSelectedAudio) {
            return;
        }
        mSelectedAudio = selectedAudio;
        // Before any changeDisplayCaps call the record is null and updateDisplayCaps returns at
        // once, so the choice takes effect only at the next full update.
        updateDisplayCaps(mLastDisplayCaps);
    }

    public void setAudioCaps(AudioTypes type, int caps) {
        switch (type) {
            case DEFAULT:
                mDefaultAudioCap = caps;
                break;
            case BT:
                mBtAudioCap = caps;
                break;
            default:
                break;
        }

        // Changing the caps of an output that is not selected needs no resend; they apply once
        // that output is selected.
        if (type == mSelectedAudio) {
            updateDisplayCaps(mLastDisplayCaps);
        }
    }

    public int getAudioCaps(AudioTypes type) {
        int caps;

        switch (type) {
            case DEFAULT:
                caps = mDefaultAudioCap;
                break;
            case BT:
                caps = mBtAudioCap;
                break;
            default:
                return 0;
        }

        // Keep only the audio capability bits
        return caps & 0xe0;
    }

    /**
     * Merges the selected output's audio bits into caps, sets the implied codec bits, sends the
     * record and keeps it. For example, with BT selected, mBtAudioCap 0x80 and flags 0x13:
     * clearing leaves 0x13, adding gives 0x93, then 0x40 and 0x20 are forced, so 0xf3 is sent.
     */
    private void updateDisplayCaps(Native.DisplayCaps caps) {
        if (caps == null) {
            return;
        }

        // Remove audio capabilities, then add selected
        caps.flags &= ~0xe0;
        caps.flags |= getAudioCaps(mSelectedAudio);

        // 0x80 implies EAC3 (0x40)
        if ((caps.flags & 0x80) != 0 && (caps.flags & 0x40) == 0) {
            Log.d(TAG, "EAC-3 - force EAC3 support");
            caps.flags |= 0x40;
        }

        // EAC3 (0x40) implies AC3 (0x20)
        if ((caps.flags & 0x40) != 0 && (caps.flags & 0x20) == 0) {
            Log.d(TAG, "EAC-3 - force AC3 support");
            caps.flags |= 0x20;
        }

        Native.displayCapsChanged(caps);
        // Stored after the send so that setSelectedAudio and setAudioCaps rework this record
        // later.
        mLastDisplayCaps = caps;
    }

    /**
     * audioType is ORed into flags whole and also saved as the DEFAULT caps. Any of its bits
     * outside 0xe0 stay in flags, while its audio bits are replaced by the selected output's in
     * updateDisplayCaps. For example, audioType 0x41 with BT selected and BT caps 0 leaves 0x01
     * plus the HDR bits.
     */
    public void changeDisplayCaps(int audioType, int displayType) {
        Log.d(TAG, String.format("changeDisplayCaps with audioType: %d and displayType: %d", audioType, displayType));
        // A fresh record on each call, so no earlier flags carry over.
        Native.DisplayCaps caps = new Native.DisplayCaps();

        caps.displayType = displayType;

        caps.flags |= audioType;
        mDefaultAudioCap = audioType;

        int sdkVersion = Build.VERSION.SDK_INT;

        Size displaySize = getDisplaySizeFromSystemProperties(mContext);
        caps.displayWidth = displaySize.getWidth();
        caps.displayHeight = displaySize.getHeight();
        // Runs after width and height are set because it logs them, and it already passes the
        // record to the native layer once, before the audio bits are merged below.
        updateHdcpSupport(caps);

        updateDisplayCaps(caps);
    }

    /**
     * Reads the screen size as "WxH" from sys.display-size, then vendor.display-size, and stops at
     * the first that parses; for example, "3840X2160" is lowercased and split on "x" into 3840 and
     * 2160. If neither parses, it falls back to the largest mode of the default display, never
     * below 1280x720.
     */
    public static Size getDisplaySizeFromSystemProperties(Context context) {
        String[] displayWxHStrings = {
                "sys.display-size",
                "vendor.display-size"
        };

        Size displaySize = new Size(0, 0);
        for(String displayWxHString : displayWxHStrings) {
            String displayWxH = DeviceUtils.getSystemProperty(displayWxHString);
            try {
                // A missing property, or text without two numbers, throws here or in the split and
                // parse below, and the catch moves on to the next property.
                String displayInfo = displayWxH.toLowerCase();
                String[] split = displayInfo.split("x");
                displaySize = new Size(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
                break;
            } catch (Exception e) {
                // Lazy default.
                if (displayWxHString.equals(displayWxHStrings[1])) {
                    int width = 1280;
                    int height = 720;
                    try {
                        DisplayManager displayManager =
                                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                        if (displayManager != null) {
                            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                            Display.Mode[] displayModes = display.getSupportedModes();
                            if (displayModes != null) {
                                // Equals 1280*720, so a mode replaces the default only if it has
                                // more pixels; for example, modes 1920x1080 (2073600) and
                                // 3840x2160 (8294400) end at 3840x2160.
                                long maxPixels = 921600;
                                for (Display.Mode mode : displayModes) {
                                    Log.d(TAG, String.format("Available display mode %dx%d", mode.getPhysicalWidth(), mode.getPhysicalHeight()));
                                    // Cast to long before multiplying so the product cannot
                                    // overflow an int.
                                    long pixels = (long) mode.getPhysicalWidth() * mode.getPhysicalHeight();
                                    if (pixels > maxPixels) {
                                        maxPixels = pixels;
                                        width = mode.getPhysicalWidth();
                                        height = mode.getPhysicalHeight();
                                    }
                                }
                            }
                        }
                    } catch (Exception e1) {
                        // Any failure in this block, such as a null display, keeps the 1280x720
                        // default or the best mode found so far.
                        Log.e(TAG, "Error while trying to determine availability of higher display resolution size " + e1);
                    }
                    Log.d(TAG, String.format("Failed to parse sys.display-size and vendor.display-size = '%s' defaulting to %dx%d", displayWxH, width, height));
                    displaySize = new Size(width, height);
                }
            }
        }

        return displaySize;
    }

    /**
     * Maps the HDCP level, whose values 2 to 6 match MediaDrm's HDCP_V1 to HDCP_V2_3, to the
     * version times ten; for example, level 5 gives 22 and level 2 gives 10. Any other level,
     * including unknown, none or no digital output, gives 0.
     */
    private void updateHdcpSupport(Native.DisplayCaps caps) {
            int hdcpLevel = DeviceUtils.getHdcpLevel();
            Log.d(TAG, String.format("getConnectedHdcpLevel() = %d", hdcpLevel));
            switch(hdcpLevel) {
                case 2:
                    caps.hdcpVersion = 10;
                    break;
                case 3:
                    caps.hdcpVersion = 20;
                    break;
                case 4:
                    caps.hdcpVersion = 21;
                    break;
                case 5:
                    caps.hdcpVersion = 22;
                    break;
                case 6:
                    caps.hdcpVersion = 23;
                    break;
                default:
                    caps.hdcpVersion = 0;
                    break;
            }

            Log.d(TAG, String.format("DisplaySize (wxh) '%dx%d' HDCP version '%d'",
                    caps.displayWidth, caps.displayHeight, caps.hdcpVersion));

            // HDR bits are ORed in without clearing first, which works because changeDisplayCaps
            // always passes a new record.
            caps.flags |= getHdrSupportFlags();

            Native.displayCapsChanged(caps);
    }

    /**
     * Returns bit 1 for HDR10, 2 for HDR_TYPE_DOLBY_VISION and 4 for HDR10+, ORed over every type
     * the default display reports; for example, reported HDR10 and HDR10+ give 5.
     */
    private int getHdrSupportFlags() {
        int hdrFlags = 0;
        Log.d(TAG, "Checking HDR capabilities:");
        DisplayManager displayManager =
                (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        // No display service means no HDR bits at all.
        if (displayManager == null) {
            return hdrFlags;
        }
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        int[] types = display.getHdrCapabilities().getSupportedHdrTypes();
        for (int type : types) {
            switch (type) {
                case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION: {
                    // Device quirk 2 drops this type even when the display reports it.
                    if (mDeviceProperties.hasQuirk(2)) {
                        break;
                    }
                    // Dolby Vision needs a matching decoder
                    MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                    // The decoder is probed with a 1280x720 format; a display that reports this
                    // type but has no such decoder gets no bit 2.
                    MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/dolby-vision", 1280, 720);
                    if (mcl.findDecoderForFormat(mediaFormat) == null) {
                        Log.d(TAG, "Codec for video/dolby-vision mimetype not available. Dolby Vision not supported");
                        break;
                    }
                    hdrFlags |= 2;
                    Log.d(TAG, "\tDoVi");
                    break;
                }
                case Display.HdrCapabilities.HDR_TYPE_HDR10:
                    hdrFlags |= 1;
                    Log.d(TAG, "\tHDR10");
                    break;
                case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS:
                    hdrFlags |= 4;
                    Log.d(TAG, "\tHDR10Plus");
                    break;
                // Other types are logged and add no bit.
                default:
                    Log.d(TAG, "\tUnknown(" + type + ")");
                    break;
            }
        }
        return hdrFlags;
    }
}
