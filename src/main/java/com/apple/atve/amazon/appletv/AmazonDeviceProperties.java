/*
 * Builds a device profile for the running hardware by matching android.os.Build.MODEL against the
 * model-code constants, then answers the device queries of LunaDeviceProperties from system
 * properties, package features and the accessibility service. The constructor's super call runs
 * getProfile, which sets bitrate limits and a frame-rate cap in setBitrateLimits and then ORs
 * quirk bits in addQuirks. Both methods switch on the same model string but with different case
 * lists, so one model can take the default in one switch and a named case in the other. The static
 * map turns model codes into display names for getModelName, which falls back to the raw code.
 */
package com.apple.atve.amazon.appletv;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.Keep;

import app.luna.DeviceProperties;

import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.luna.Native;

import logging.Logger;

import java.util.HashMap;
import java.util.Map;

@Keep
public class AmazonDeviceProperties extends LunaDeviceProperties {
    /**
     * Log tag for every message this class writes.
     */
    private static final String TAG = "AmazonDeviceProperties";

    /**
     * Bit 6, value 64 or 0x40. addQuirks ORs it into profile.quirks for the default case and for
     * the group of TV models that also get QUIRK_SET_ZERO_TO_MAX_WIDTH_HEIGHT.
     */
    public static final int QUIRK_FLAG_FORCE_RESUME_ON_LEAVING_SCREENSAVER = 1 << 6;

    /**
     * Bit 5, value 32 or 0x20, so it never overlaps bit 6. Only the FIRE_TV_T962X3 case in
     * addQuirks sets it.
     */
    public static final int QUIRK_DISABLE_ATMOS_PASS_THROUGH = 1 << 5;

    public AmazonDeviceProperties(Context context) {
        // getProfile has to be static because Java allows no instance method calls inside the
        // super(...) argument. The profile is therefore built from Build.MODEL alone, before this
        // object exists.
        super(context, getProfile());
    }

    @Override
    public String getCaptionLanguage() {
        return "";
    }

    @Override
    public String getModelName() {
        String model = Build.MODEL;

        // Looks up the model code in the static table. A code with no entry yields null, and the
        // raw code is then returned instead, so the result is null only if Build.MODEL itself is.
        String name = s_modelToUserFriendlyNameMap.get(model);
        if (name == null) {
            Logger.warn(TAG, "unknown model name, cannot make it human readable");
            name = model;
        }

        Logger.info(TAG, "getModelName: " + name);
        return name;
    }

    @Override
    public String getFirmwareVersion() {
        String firmwareVersion = "";
        // Reads the same property that getOsInfoValue returns unparsed.
        String osInfo = getSystemProperty("ro.build.version.name");

        // The firmware version is the text between the first "(" and the first ")"
        int startIndex = osInfo.indexOf("(") + 1;
        int endIndex = osInfo.indexOf(")");

        // Adding 1 to indexOf turns a missing "(" (-1) into 0, which the first test rejects. The
        // other tests reject a missing ")" or one that comes before the "(". For "ab (cd) x",
        // start is 4 and end is 6, giving "cd". For "a()", start equals end, so the empty default
        // stays.
        if (startIndex > 0 && endIndex > 0 && endIndex > startIndex) {
            firmwareVersion = osInfo.substring(startIndex, endIndex);
        }
        Logger.info(TAG, "getFirmwareVersion " + firmwareVersion);

        return firmwareVersion;
    }

    @Override
    public String getOsInfoValue() {
        String osInfo = getSystemProperty("ro.build.version.name");
        Logger.info(TAG, "getOsInfoValue:  " + osInfo);
        return osInfo;
    }

    @Override
    public int getDeviceMemoryGroup() {
        // The grouping rule lives in DeviceProperties.getMemoryGroup; this class only passes
        // itself in.
        return DeviceProperties.getMemoryGroup(this);
    }

@Override
public boolean hasBuiltinDisplay() {
    Context context = getContext();

    PackageManager packageManager = context.getPackageManager();
    // Either declared feature is enough. With neither, the method returns false.
    boolean hasBuiltinDisplay = packageManager.hasSystemFeature(AMAZON_FEATURE_BUILTIN_TV_SCREEN) || packageManager.hasSystemFeature(AMAZON_FEATURE_MULTIMODAL_FTV);

    Logger.debug(TAG, "hasBuiltinDisplay: " + hasBuiltinDisplay);

    return hasBuiltinDisplay;
}

    @Override
    public void updateAccessibilityStatus() {
        // A screen reader counts as active when any spoken-feedback service is enabled
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Each call sends the current status to Native, whether or not it has changed since the
        // last call.
        Native.onScreenReaderStatusChanged(!accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty());
    }
	
	/**
	 * Feature names checked by hasBuiltinDisplay. Declaring them after their use is legal because
	 * they are only read inside a method.
	 */
	private static final String AMAZON_FEATURE_BUILTIN_TV_SCREEN = "com.amazon.hardware.tv_screen";
	
	private static final String AMAZON_FEATURE_MULTIMODAL_FTV = "com.amazon.feature.multimodal_ftv";

    private static LunaDeviceProperties.DeviceProfile getProfile() {
        // Bitrate limits are set first and quirks second. The two steps write separate fields, so
        // their order does not change the result.
        LunaDeviceProperties.DeviceProfile profile = new LunaDeviceProperties.DeviceProfile();
        setBitrateLimits(profile);
        addQuirks(profile);
        return profile;
    }

    private static void setBitrateLimits(LunaDeviceProperties.DeviceProfile profile) {
        Logger.info(TAG, "setBitrateLimits");

        // Every model is capped at 30 frames per second; the switch below never changes this.
        profile.highestPlayableFrameRate = 30;

        String model = android.os.Build.MODEL;

        // These initial values equal the default case, so an unlisted model keeps 13,000,000
        // average and 18,000,000 peak.
        int videoBitrateLimitAvg = 13000000;
        int videoBitrateLimitPeak = 18000000;

        // A switch on a String compares with equals, and each case label must be a compile-time
        // constant. The default label is written first but still runs only when no case matches.
        switch (model)
        {
            default:
            {
                videoBitrateLimitAvg = 13000000;
                videoBitrateLimitPeak = 18000000;
            }
            break;

            case FIRE_TV_GEN1:
            case FIRE_TV_CUBE_GEN1:
            case FIRE_TV_TOSHIBA_4K_2018_2019:
            case FIRE_TV_INSIGNIA_4K_2018:
            case FIRE_TV_TOSHIBA_HD_2018:
            case FIRE_TV_INSIGNIA_HD_2018:
            case FIRE_TV_GRUNDIG_OLED_4K_2019:
            case FIRE_TV_GRUNDIG_V7_4K_2019:
            case FIRE_TV_GRUNDIG_V6_HD_2019:
            case FIRE_TV_JVC_4K_2019:
            case FIRE_TV_TOSHIBA_INSIGNIA_4K_2020:
            case FIRE_TV_OMNI_SERIES_2021:
            case FIRE_TV_TOSHIBA_4K_FAR_FIELD_UHD_2021:
            case FIRE_TV_TOSHIBA_4K_UHD_2021:
            case FIRE_TV_TOSHIBA_4K_UHD_2022:
            case FIRE_TV_ONIDA_T950Z:
            case FIRE_TV_T962X3:
            case FIRE_TV_T22_FHD_2020:
            case FIRE_TV_T22_4K_UHD_2020:
            case FIRE_TV_T36:
            case FIRE_TV_T9022_4K_TV:
            case FIRE_TV_T9022_2K_TV:
            case FIRE_TV_INSIGNIA_T950x4:
            case FIRE_TV_4_SERIES_2021:
            case FIRE_TV_T950Z_2020:
            {
                // These use powers of 1024 rather than 1000: 10 * 1024 * 1024 = 10,485,760 average
                // and 16 * 1024 * 1024 = 16,777,216 peak. Both are below the default 13,000,000
                // and 18,000,000.
                videoBitrateLimitAvg = 10 * 1024 * 1024;
                videoBitrateLimitPeak = 16 * 1024 * 1024;
            }
            break;

            case FIRE_TV_STICK_GEN1:
            case FIRE_TV_STICK_GEN2:
            case FIRE_TV_STICK_HD_LITE:
            case FIRE_TV_STICK_HD_HIGHEND:
            {
                // These use decimal multiples, giving 7,000,000 average and 12,000,000 peak, the
                // lowest limits in this method.
                videoBitrateLimitAvg = 7 * 1000000;
                videoBitrateLimitPeak = 12 * 1000000;
            }
            break;
        }

        profile.bitrateLimitAvg = videoBitrateLimitAvg;
        profile.bitrateLimitPeak = videoBitrateLimitPeak;

        Logger.info(TAG, "videoBitrateLimitAvg: " + videoBitrateLimitAvg);
        Logger.info(TAG, "videoBitrateLimitPeak: " + videoBitrateLimitPeak);
    }

    private static void addQuirks(LunaDeviceProperties.DeviceProfile profile) {
        Logger.info(TAG, "addQuirks");
        // Every model starts from this base flag. Each case below only ORs further bits in, so the
        // base bit is never removed.
        profile.quirks = Native.QUIRK_DISABLE_DECODE_VIA_AUDIOTRACK;

        String model = android.os.Build.MODEL;
        switch (model) {
            case FIRE_TV_MSTR_T31_DE:
            case FIRE_TV_MSTR_T31_ES:
            case FIRE_TV_MSTR_T31_FR:
            case FIRE_TV_MSTR_T31_IT:
            case FIRE_TV_MSTR_T31_UK:
                // Only these five codes get this flag. FIRE_TV_STICK_T8696 is a prefix of them,
                // but it matches its own case, because switch compares whole strings.
                profile.quirks |= Native.QUIRK_USE_CODECS_SUPPORTING_MAX_DISPLAY_RESOLUTIONS;
                break;
            case FIRE_TV_4_SERIES_2021:
            case FIRE_TV_T9022_4K_TV:
            case FIRE_TV_T9022_2K_TV:
            case FIRE_TV_OMNI_SERIES_2021:
            case FIRE_TV_TOSHIBA_INSIGNIA_4K_2020:
            case FIRE_TV_TOSHIBA_4K_UHD_2021:
            case FIRE_TV_T36:
            case FIRE_TV_TOSHIBA_4K_FAR_FIELD_UHD_2021:
                // The final value is 0x60000040.
                profile.quirks |= Native.QUIRK_SET_ZERO_TO_MAX_WIDTH_HEIGHT | QUIRK_FLAG_FORCE_RESUME_ON_LEAVING_SCREENSAVER;
                break;
            case FIRE_TV_STICK_GEN1:
            case FIRE_TV_STICK_T8696:
            case FIRE_TV_STICK_4K:
                // Because these models match a named case, they skip the default and keep only the
                // base flag, without the screensaver-resume bit.
                break;
            case FIRE_TV_STICK_GEN2:
                // Leaves out the screensaver-resume flag.
                profile.quirks |= QUIRK_DISABLE_AC3_DECODING | QUIRK_DISABLE_EAC3_DECODING
                        | QUIRK_DISABLE_DISPLAY_MODE_CHANGES;
                break;
            case FIRE_TV_T962X3:
                // Being a named case, this model gets bit 5 but not the screensaver-resume bit 6.
                profile.quirks |= QUIRK_DISABLE_ATMOS_PASS_THROUGH;
                break;
            default:
                // Any code not named above, including codes that the bitrate switch does list,
                // ends up as the base flag with 0x40 added.
                profile.quirks |= QUIRK_FLAG_FORCE_RESUME_ON_LEAVING_SCREENSAVER;
                break;
        }
        // %X prints the combined mask in upper-case hex, so bit 6 alone would show as 40.
        Logger.info(TAG, String.format("quirks: %X", profile.quirks));
    }

    /**
     * Model codes compared with Build.MODEL. They must stay compile-time constants to remain valid
     * case labels. Some of them appear only in the name table or in just one of the two switches.
     */
    public static final String FIRE_TV_GEN1 = "AFTB";
    public static final String FIRE_TV_GEN2 = "AFTS";
    public static final String FIRE_TV_GEN3 = "AFTN";
    public static final String FIRE_TV_CUBE_GEN1 = "AFTA";
    public static final String FIRE_TV_CUBE_GEN2 = "AFTR";
    public static final String FIRE_TV_CUBE_GEN3 = "AFTGAZL";
    public static final String FIRE_TV_STICK_GEN1 = "AFTM";
    public static final String FIRE_TV_STICK_GEN2 = "AFTT";
    public static final String FIRE_TV_STICK_HD_LITE = "AFTSS";
    public static final String FIRE_TV_STICK_HD_HIGHEND = "AFTSSS";
    public static final String FIRE_TV_STICK_4K = "AFTMM";
    public static final String FIRE_TV_STICK_T8696 = "AFTKA";
    public static final String FIRE_TV_MSTR_T31_ES = "AFTKAES001";
    public static final String FIRE_TV_MSTR_T31_UK = "AFTKAUK001";
    public static final String FIRE_TV_MSTR_T31_FR = "AFTKAFR001";
    public static final String FIRE_TV_MSTR_T31_IT = "AFTKAIT001";
    public static final String FIRE_TV_MSTR_T31_DE = "AFTKADE001";
    public static final String FIRE_TV_ELEMENT_4K_2017 = "AFTRS";
    public static final String FIRE_TV_ONIDA_T950Z = "AFTLE";
    public static final String FIRE_TV_T950Z_2020 = "AFTBU001";
    public static final String FIRE_TV_INSIGNIA_T950x4 = "AFTALMO";
    public static final String FIRE_TV_4_SERIES_2021 = "AFTTI43";
    public static final String FIRE_TV_OMNI_SERIES_2021 = "AFTTIFF43";
    public static final String FIRE_TV_TOSHIBA_4K_UHD_2021 = "AFTHA001";
    public static final String FIRE_TV_TOSHIBA_4K_FAR_FIELD_UHD_2021 = "AFTHA003";
    public static final String FIRE_TV_TOSHIBA_4K_UHD_2022 = "AFTHA004";
    public static final String FIRE_TV_T9022_4K_TV = "AFTMON001";
    public static final String FIRE_TV_T9022_2K_TV = "AFTMON002";
    public static final String FIRE_TV_T962X3 = "AFTPR001";
    public static final String FIRE_TV_INSIGNIA_4K_2018 = "AFTJMST12";
    public static final String FIRE_TV_TOSHIBA_4K_2018_2019 = "AFTKMST12";
    public static final String FIRE_TV_TOSHIBA_INSIGNIA_4K_2020 = "AFTDCT31";
    public static final String FIRE_TV_T22_4K_UHD_2020 = "AFTWI001";
    public static final String FIRE_TV_T22_FHD_2020 = "AFTWMST22";
    public static final String FIRE_TV_T36 = "AFTHA002";
    public static final String FIRE_TV_INSIGNIA_HD_2018 = "AFTEAMR311";
    public static final String FIRE_TV_TOSHIBA_HD_2018 = "AFTBAMR311";
    public static final String FIRE_TV_GRUNDIG_V7_4K_2019 = "AFTEU014";
    public static final String FIRE_TV_GRUNDIG_V6_HD_2019 = "AFTEU011";
    public static final String FIRE_TV_GRUNDIG_OLED_4K_2019 = "AFTEUFF014";
    public static final String FIRE_TV_JVC_4K_2019 = "AFTSO001";

    /**
     * Filled once by the static block during class initialisation and afterwards read only by
     * getModelName. Putting the same key twice would keep only the later name.
     */
    private static final Map<String, String> s_modelToUserFriendlyNameMap = new HashMap<>();

    static {
        s_modelToUserFriendlyNameMap.put(FIRE_TV_CUBE_GEN1, "Fire TV Cube (Gen 1)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_CUBE_GEN2, "Fire TV Cube (Gen 2)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_CUBE_GEN3, "Fire TV Cube 3rd Gen");

        s_modelToUserFriendlyNameMap.put(FIRE_TV_GEN1, "Fire TV (Gen 1)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_GEN2, "Fire TV (Gen 2)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_GEN3, "Fire TV (Gen 3)");

        s_modelToUserFriendlyNameMap.put(FIRE_TV_STICK_4K, "Fire TV Stick 4K (2018)/Soundbar (2019)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_STICK_T8696, "Fire TV Stick 4K (2021)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_STICK_GEN1, "Fire TV Stick (Gen 1)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_STICK_GEN2, "Fire TV Stick (Gen 2)");

        s_modelToUserFriendlyNameMap.put(FIRE_TV_GRUNDIG_OLED_4K_2019, "Grundig OLED 4K (2019)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_GRUNDIG_V7_4K_2019, "Grundig Vision 7 4K (2019)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_JVC_4K_2019, "Fire TV Edition - JVC 4K (2019)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_GRUNDIG_V6_HD_2019, "Grundig Vision 6 HD (2019)");

        s_modelToUserFriendlyNameMap.put(FIRE_TV_TOSHIBA_4K_2018_2019, "Fire TV Edition - Toshiba 4K (2018/2019)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_INSIGNIA_4K_2018, "Fire TV Edition - Insignia 4K (2018)");

        s_modelToUserFriendlyNameMap.put(FIRE_TV_TOSHIBA_HD_2018, "Fire TV Edition - Toshiba HD (2018)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_INSIGNIA_HD_2018, "Fire TV Edition - Insignia HD (2018)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_ELEMENT_4K_2017, "Fire TV Edition - Element 4K (2017)");

        s_modelToUserFriendlyNameMap.put(FIRE_TV_TOSHIBA_INSIGNIA_4K_2020, "Fire TV Edition - 4K (2020)");

        s_modelToUserFriendlyNameMap.put(FIRE_TV_TOSHIBA_4K_FAR_FIELD_UHD_2021, "Toshiba 4K Far-field UHD - Fire TV (2021)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_TOSHIBA_4K_UHD_2022, "Toshiba 4K UHD - Fire TV (2022)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_4_SERIES_2021, "Fire TV 4-Series (2021)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_OMNI_SERIES_2021, "Fire TV Omni Series (2021)");

        s_modelToUserFriendlyNameMap.put(FIRE_TV_TOSHIBA_4K_UHD_2021, "Fire TV");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_STICK_HD_LITE, "Fire TV Stick Lite");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_STICK_HD_HIGHEND, "Fire TV Stick (2020)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_ONIDA_T950Z, "Fire TV Edition - HD");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_T950Z_2020, "Fire TV Edition - HD");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_T962X3, "Fire TV Edition - 4K");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_T22_FHD_2020, "Fire TV Edition - FHD/HD (2020)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_T22_4K_UHD_2020, "Fire TV Edition - 4K UHD (2020)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_T36, "Fire TV Edition - FHD/HD (2021)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_INSIGNIA_T950x4, "Fire TV Smart TV 2022 (FHD/HD) (US, CA)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_T9022_4K_TV, "Fire TV Smart TV (4K JP only)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_T9022_2K_TV, "Fire TV Smart TV (2K JP only)");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_MSTR_T31_DE, "Fire TV Omni QLED Series");
        s_modelToUserFriendlyNameMap.put(FIRE_TV_MSTR_T31_UK, "Fire TV 4-Series 4K UHD");
    }
}
