/*
 * Builds the display capability record sent to the native layer (display type, size, refresh rate,
 * HDR flags and audio flags) and resends it when the audio output mode or its flags change.
 * changeDisplayCaps assembles a fresh record from the given audio encoding and display type, a
 * display size and the HDR types. pushDisplayCaps then overlays the audio bits of the current
 * output mode, sends the record and stores it. setFlagsForMode and setOutputMode resend that
 * stored record, so before the first changeDisplayCaps they send nothing. Audio flags live in the
 * 0xe0 mask, and each output mode keeps its own copy in defaultFlags or bluetoothFlags.
 */
package device;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Display;

import androidx.core.view.DisplayCompat;

import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.luna.Native;

import logging.Logger;

import java.util.UUID;

public class DisplayCapsController {
    public enum OutputMode {
        DEFAULT,
        BT
    }

    private final Context context;

    /**
     * Width and height in physical pixels, refresh rate in Hz. The mode-based paths take the rate
     * from the display, while the property and fallback paths always use 60.
     */
    private class Resolution {
        public int width = 0;
        public int height = 0;
        public float refreshRate = 0;

        public Resolution(int width, int height, float refreshRate) {
            this.width = width;
            this.height = height;
            this.refreshRate = refreshRate;
        }
    }

    private final LunaDeviceProperties deviceProperties;
    /**
     * Fixed at construction. Chooses between the largest supported mode and the current mode in
     * getLargestDisplayMode.
     */
    private final boolean useLargestMode;

    public static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

    /**
     * Last record pushed to the native layer. It stays null until changeDisplayCaps runs, and the
     * mode setters resend it with new audio bits.
     */
    private Native.DisplayCaps displayCaps;

    /**
     * Mode whose flags pushDisplayCaps applies. Both modes start with no audio flags.
     */
    protected OutputMode outputMode = OutputMode.DEFAULT;
    protected int defaultFlags = 0;
    protected int bluetoothFlags = 0;

    public DisplayCapsController(Context context, LunaDeviceProperties deviceProperties, boolean useLargestMode) {
        this.context = context;
        this.deviceProperties = deviceProperties;
        // The display-mode quirk forces the current-mode path even when the largest mode is
        // requested.
        this.useLargestMode = useLargestMode && !deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_DISPLAY_MODE_CHANGES);
    }

    /**
     * Returns null on any exception or missing service, display or mode list, which lets
     * getDisplaySize fall back to system properties. With useLargestMode the mode with the largest
     * pixel area wins: 3840x2160 (8,294,400) beats 1920x1080 (2,073,600). On a tie the first
     * listed mode is kept because the comparison is strict. The refresh rate returned is the
     * display's current rate, not the chosen mode's.
     */
    private Resolution getLargestDisplayMode() {
        try {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager == null) {
                return null;
            }

            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) {
                return null;
            }

            if (useLargestMode) {
                Display.Mode[] modes = display.getSupportedModes();
                if (modes == null) {
                    return null;
                }

                Display.Mode maxMode = null;
                long maxSize = 0;
                for (Display.Mode iterMode : modes) {
                    Logger.debug("DisplayCaps", String.format("Available display mode %dx%d", iterMode.getPhysicalWidth(), iterMode.getPhysicalHeight()));

                    long size = iterMode.getPhysicalWidth() * iterMode.getPhysicalHeight();
                    if (size > maxSize) {
                        maxSize = size;
                        maxMode = iterMode;
                    }
                }

                if (maxMode != null) {
                    return new Resolution(maxMode.getPhysicalWidth(), maxMode.getPhysicalHeight(), display.getRefreshRate());
                }
            } else {
                DisplayCompat.ModeCompat info = DisplayCompat.getMode(context, display);
                if (info != null) {
                    Display.Mode mode = info.toMode();
                    // 60 Hz is used when the compat mode cannot be converted to a platform
                    // Display.Mode.
                    float refreshRate = 60.0f;
                    if (mode != null) {
                        refreshRate = mode.getRefreshRate();
                    }
                    return new Resolution(info.getPhysicalWidth(), info.getPhysicalHeight(), refreshRate);
                }
            }
        } catch (Exception e) {
            Logger.error("DisplayCaps", "Error while trying to determine availability of higher display resolution size " + e);
        }

        return null;
    }

    /**
     * Returns an OR of the HDR flags for the types the default display reports. It returns 0 below
     * API N, where Display.HdrCapabilities does not exist, or when there is no display service.
     * Unknown HDR types are only logged and add no bit.
     */
    private int getHdrCapabilityFlags() {
        Logger.debug("DisplayCaps", "Checking HDR capabilities:");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }

        int hdrFlags = 0;
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return 0;
        }

        Display disp = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        Display.HdrCapabilities hdrCapabilities = disp.getHdrCapabilities();
        int[] types = hdrCapabilities.getSupportedHdrTypes();
        for (int hdrType : types) {
            switch(hdrType){
                case Display.HdrCapabilities.HDR_TYPE_HDR10:
                    hdrFlags |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10;
                    Logger.debug("DisplayCaps", "\tHDR10");
                    break;

                case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                    // Dolby Vision counts only without the Dolby Vision quirk and when a decoder
                    // accepts video/dolby-vision at 1280x720.
                    if(deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_DOLBY_VISION))
                        break;
                    MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                    MediaFormat format = MediaFormat.createVideoFormat("video/dolby-vision", 1280, 720);
                    String codecName = mediaCodecList.findDecoderForFormat(format);
                    if (codecName == null) {
                        Logger.debug("DisplayCaps", "Codec for video/dolby-vision mimetype not available. Dolby Vision not supported");
                        break;
                    }
                    hdrFlags |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION;
                    Logger.debug("DisplayCaps", "\tDoVi");
                    break;

                case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS:
                    hdrFlags |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10_PLUS;
                    Logger.debug("DisplayCaps", "\tHDR10Plus");
                    break;

                default:
                    Logger.debug("DisplayCaps", "\tUnknown(" + hdrType + ")");
                    break;
            }
        }

        return hdrFlags;
    }

    /**
     * Mutates the passed record in place, sends it and keeps it as displayCaps, so later mode
     * changes reapply bits on the same object. Clearing the audio mask first stops a switch from
     * DEFAULT to BT leaving stale AC3/EAC3 bits behind. A null record, as before the first
     * changeDisplayCaps, is ignored.
     */
    private void pushDisplayCaps(Native.DisplayCaps caps) {
        if (caps == null) {
            return;
        }

        // Clear the audio flags, then apply the ones of the current output mode
        caps.flags &= ~0xe0;

        caps.flags |= getFlagsForMode(outputMode);

        // EAC3 JOC forces EAC3, which the next step extends to AC3. For example 0x80 becomes 0xe0.
        if ((caps.flags & Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC) != 0) {
            if ((caps.flags & Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3) == 0) {
                Logger.debug("DisplayCaps", "EAC-3 - force EAC3 support");
                caps.flags |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3;
            }
        }

        // EAC3 support (0x40) implies AC3 support (0x20)
        if ((caps.flags & Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3) != 0 &&
                (caps.flags & Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3) == 0) {
            Logger.debug("DisplayCaps", "EAC-3 - force AC3 support");
            caps.flags |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3;
        }

        Native.displayCapsChanged(caps);
        this.displayCaps = caps;
    }

    /**
     * The encoding is stored as the DEFAULT mode's flags, so returning from Bluetooth restores its
     * audio bits. If BT is active, pushDisplayCaps replaces those bits in the record, while any
     * bits outside 0xe0 stay in the record.
     */
    public void changeDisplayCaps(int audioEncoding, int displayType) {
        Logger.debug("DisplayCaps", String.format("changeDisplayCaps with audioType: %d and displayType: %d", audioEncoding, displayType));
        Native.DisplayCaps caps = new Native.DisplayCaps();

        caps.displayType = displayType;
        caps.flags |= audioEncoding;
        this.defaultFlags = audioEncoding;

        Resolution size = getDisplaySize();
        caps.displayWidth = size.width;
        caps.displayHeight = size.height;
        caps.refreshRate = size.refreshRate;

        // HDR types are queried only for a display of known type. With NONE or UNKNOWN the record
        // carries no HDR flags.
        if (caps.displayType != Native.DISPLAY_TYPE_NONE &&
                caps.displayType != Native.DISPLAY_TYPE_UNKNOWN) {
            Logger.debug("DisplayCaps", "Checking for HSR Support");
            int hdrCaps = getHdrCapabilityFlags();
            caps.flags |= hdrCaps;
        }

        Logger.debug("DisplayCaps", String.format("DisplaySize (wxh) '%dx%d'", caps.displayWidth, caps.displayHeight));
        pushDisplayCaps(caps);
    }

    /**
     * Returns the stored flags of the given mode, masked to the audio bits. For example, stored
     * flags of 0x1c0 give 0xc0, so a mode's flags can never alter the HDR or other bits of the
     * record.
     */
    public int getFlagsForMode(OutputMode mode) {
        int flags = 0;

        switch (mode){
            case DEFAULT:
                flags = defaultFlags;
                break;
            case BT:
                flags = bluetoothFlags;
                break;
            default:
                return 0;
        }

        // Keep only the audio flags
        flags &= 0xe0;

        return flags;
    }

    /**
     * From API M the mode-based lookup is tried first. Otherwise, or when it returns null, the sys
     * and then the vendor display-size property is parsed as WIDTHxHEIGHT, ignoring case. For
     * example, "1920X1080" is lowercased to "1920x1080" and gives 1920 by 1080 at 60 Hz.
     */
    public Resolution getDisplaySize() {
        // First we try for MM+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Resolution mode = getLargestDisplayMode();
            if (mode != null)
                return mode;
        }

        int width = 0;
        int height = 0;

        final String[] keys = {"sys.display-size", "vendor.display-size"}; // In order of preference
        for (String key : keys) {
            String sizeStr = DeviceUtils.getSystemProperty(key);
            if (sizeStr != null) {
                try {
                    // A value without an x throws on splits[1], and a non-numeric part throws in
                    // parseInt. Either case moves on to the next key.
                    String[] splits = sizeStr.toLowerCase().split("x");
                    width = Integer.parseInt(splits[0]);
                    height = Integer.parseInt(splits[1]);
                    break;
                } catch (Exception e) {
                    // Drop a partially parsed size
                    width = 0;
                    Logger.debug("DisplayCaps", String.format("Failed to parse %s = '%s'", key, sizeStr));
                }
            }
        }

        // Finally default 720P
        if (width == 0 && height == 0) {
            width = 1280;
            height = 720;
            Logger.debug("DisplayCaps", String.format("Failed to find any display size, defaulting to %dx%d", width, height));
        }

        return new Resolution(width, height, 60f);
    }

    /**
     * Stores the flags for the given mode and resends the stored record only when that mode is
     * active. Flags for an inactive mode take effect at the next setOutputMode switch.
     */
    public void setFlagsForMode(OutputMode mode, int flags) {
        switch (mode){
            case DEFAULT:
                defaultFlags = flags;
                break;
            case BT:
                bluetoothFlags = flags;
                break;
        }

        if(mode == outputMode)
            pushDisplayCaps(displayCaps);
    }

    public void setOutputMode(OutputMode newOutputMode) {
        // Selecting the mode that is already active sends nothing.
        if (newOutputMode == outputMode)
            return;

        outputMode = newOutputMode;
        pushDisplayCaps(displayCaps);
    }
}
