/*
 * Answers the device-property interface from Build fields, the default locale, caption and
 * accessibility settings, mute and network state, and a DeviceProfile supplying playback limits
 * and quirk bits. Construction registers caption and accessibility listeners that forward changes
 * to Native right away, and pushes the initial accessibility state. The volume and connectivity
 * receivers are only created then; each is registered by an explicit call, and the volume receiver
 * must be registered before it is unregistered. Magnify state is shared with an optional node
 * provider, which receives it on registration and on each status update.
 */
package com.apple.atve.generic;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import androidx.annotation.Keep;

import com.apple.atve.luna.DevicePropertiesInterface;
import com.apple.atve.luna.Native;
import com.apple.atve.native_interfaces.CryptoUtilsInterface;
import app.crypto.CryptoUtils;
import device.DeviceUtils;
import logging.Logger;
import app.luna.DeviceProperties;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

@Keep
public class LunaDeviceProperties implements DevicePropertiesInterface {

    private static final String TAG = "LunaDeviceProperties";

    /**
     * Broadcast actions for volume and mute changes, both routed to mVolumeChangedReceiver by
     * registerVolumeChangedReceiver.
     */
    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    public static final String MUTE_CHANGED_ACTION = "android.media.STREAM_MUTE_CHANGED_ACTION";

    private VolumeChangedReceiver mVolumeChangedReceiver;
    protected CryptoUtilsInterface mCryptoUtils;

    private AccessibilityManager mAccessibilityManager;
    private LunaAccessibilityNodeProvider mLunaAXNodeProvider = null;
    /**
     * Set only by updateAccessibilityStatus, true while any visual-feedback service is enabled;
     * read by isMagnifyEnabled and passed to a node provider when one registers.
     */
    boolean mTextMagnifyEnabled = false;

    private NetworkConnectivityReceiver mConnectivityBroadcastReceiver;
    private Context mContext;

    /**
     * Each quirk is a distinct bit, so several can be OR-ed into DeviceProfile.quirks and tested
     * one at a time by hasQuirk; QUIRK_PARTNER_SPECIFIC_BEGIN is the next free bit after the
     * generic ones.
     */
    public static final int QUIRK_DISABLE_AC3_DECODING = 0x0001;
    public static final int QUIRK_DISABLE_DOLBY_VISION = 0x0002;
    public static final int QUIRK_DISABLE_EAC3_DECODING = 0x0004;
    public static final int QUIRK_DISABLE_DISPLAY_MODE_CHANGES = 0x0008;
    public static final int QUIRK_DISABLE_HEVC = 0x0010;
    public static final int QUIRK_PARTNER_SPECIFIC_BEGIN = 0x0020;

    protected DeviceProfile mProfile;

    /**
     * Plain holder whose values are returned unchanged by the matching getters; a field left unset
     * reads as 0.
     */
    public static class DeviceProfile {
        public int quirks = 0;
        public int bitrateLimitAvg = 0;
        public int bitrateLimitPeak = 0;
        public int maxVideoBuffer = 0;
        public int highestPlayableFrameRate = 0;
    }

    /**
     *
     * @param context Context object
     * @param profile - Device profile used to populate quirks
     */
    public LunaDeviceProperties(Context context, DeviceProfile profile) {
        mContext = context;
        mProfile = profile;
        mConnectivityBroadcastReceiver = new NetworkConnectivityReceiver();
        mVolumeChangedReceiver = new VolumeChangedReceiver();

        // At this point no node provider is registered yet, so updateAccessibilityStatus informs
        // only Native.
        registerCaptionListener(mContext);
        updateAccessibilityStatus();
        registerAccessibilityListener(mContext);

        mCryptoUtils = new CryptoUtils(mContext);

        Logger.info(TAG, "board '" + Build.BOARD + "', brand '" + Build.BRAND + "', device '" + Build.DEVICE);
    }

    /**
     * The listener forwards the raw enabled flag, without the spoken or visual service check done
     * by updateAccessibilityStatus, and resets the provider's virtual view ids when one is
     * registered.
     */
    private void registerAccessibilityListener(Context context) {
        mAccessibilityManager =  (AccessibilityManager)(context.getSystemService(Context.ACCESSIBILITY_SERVICE));
        mAccessibilityManager.addAccessibilityStateChangeListener(new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                Native.onScreenReaderStatusChanged(enabled);

                if (null != mLunaAXNodeProvider) {
                    mLunaAXNodeProvider.resetVirtualViewId();
                }
            }
        });
    }

    /**
     * Forwards caption on/off changes and caption language changes to Native; a null caption
     * locale is reported as the default locale's language.
     */
    private void registerCaptionListener(Context context) {
        CaptioningManager captioningManager = (CaptioningManager)(context.getSystemService(Context.CAPTIONING_SERVICE));
        CaptioningManager.CaptioningChangeListener captioningListener = new CaptioningManager.CaptioningChangeListener() {
            @Override
            public void onEnabledChanged(final boolean enabled) {
                Logger.info(TAG, "Caption Enablement Changed");
                Native.onCaptionStatusChanged(enabled);
            }

            @Override
            public void onLocaleChanged(final Locale locale) {
                if (locale != null) {
                    Logger.info(TAG, "Caption Locale Changed to: " + locale.getLanguage());
                    Native.onCaptionLanguageChanged(locale.getLanguage());
                } else {
                    Logger.info(TAG, "Caption Locale Changed to Default: " + Locale.getDefault().getLanguage());
                    Native.onCaptionLanguageChanged(Locale.getDefault().getLanguage());
                }
            }
        };
        captioningManager.addCaptioningChangeListener(captioningListener);
    }

    /**
     * Always returns an empty string here.
     */
    public String getAndroidId() {
        return "";
    }

    @Override
    public boolean getAudioMutedStatus() {
        Logger.info(TAG, "getAudioMutedStatus");
        return mVolumeChangedReceiver.isMuted(mContext);
    }


    @Override
    public String getCaptionLanguage() {
        // Three outcomes: the caption locale's language, the default locale's language when no
        // caption locale is set, or "" when the captioning service is unavailable.
        String language = null;
       if(mContext.getSystemService(Context.CAPTIONING_SERVICE) != null) {
           Locale captionLocale = ((CaptioningManager)(mContext.getSystemService(Context.CAPTIONING_SERVICE))).getLocale();

           if(captionLocale != null) {
            language = captionLocale.getLanguage();
            Logger.info(TAG, "getCaptionLanguage: " + language);
           } else {
            language = Locale.getDefault().getLanguage();
            Logger.info(TAG, "getCaptionLanguage: Cannot get locale, setting to default locale language: " + language);
        }
       } else {
           Logger.info(TAG, "getCaptionLanguage: Cannot get system service: ");
           language = "";
       }
       return language;
    }

    @Override
    public boolean getCaptionStatus() {
        // Stays false when the captioning service is unavailable.
        boolean isEnabled = false;
        if(mContext.getSystemService(Context.CAPTIONING_SERVICE) != null) {
            isEnabled = ((CaptioningManager)(mContext.getSystemService(Context.CAPTIONING_SERVICE))).isEnabled();
            Logger.info(TAG, "getCaptionStatus: " + ((CaptioningManager)(mContext.getSystemService(Context.CAPTIONING_SERVICE))).isEnabled());
        } else {
            Logger.info(TAG, "getCaptionStatus: Cannot get system service: ");
        }
        return isEnabled;
    }

    /**
     * get current application context
     * @return - context of the application container
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Get the crypto utils component
     */
    public CryptoUtilsInterface getCryptoUtils() {
        return mCryptoUtils;
    }

    /**
     * Get the base path for the folder to store user data
     */
    public String getDataPath()
    {
        return mContext.getFilesDir().toString();
    }

    @Override
    public String getDeviceCountry() {
        // getDisplayCountry gives the country name localized for display, such as "United States",
        // not a country code.
        String deviceCountry = Locale.getDefault().getDisplayCountry();
        Logger.info(TAG, "getDeviceCountry " + deviceCountry);
        return deviceCountry;
    }

    @Override
    public int getDeviceMemoryGroup() {
        // Passes this object itself, so the memory group is derived through these properties.
        return DeviceProperties.getMemoryGroup(this);
    }

    @Override
    public String getFirmwareVersion() {
        // Read through getSystemProperty, so a failed lookup yields null here.
        String firmwareValue = getSystemProperty("ro.build.version.name");
        Logger.info(TAG, "getFirmwareVersion " + firmwareValue);
        return firmwareValue;
    }

    @Override
    public int getHighestPlayableFrameRate() {
        return mProfile.highestPlayableFrameRate;
    }

    @Override
    public int getMaxVideoBuffer() {
        return mProfile.maxVideoBuffer;
    }

    @Override
    public String getModelFamily() {
        // Returns Build.MODEL, the same value as getModelName.
        String modelFamily = Build.MODEL;
        Logger.info(TAG, "getModelFamily " + modelFamily);
        return modelFamily;
    }

    @Override
    public String getModelName() {
        String modelValue = Build.MODEL;
        Logger.info(TAG, "getModelName " + modelValue);
        return modelValue;
    }

    public String getNetworkConnectionType() {
        Logger.info(TAG, "getNetworkConnectionType");
        return mConnectivityBroadcastReceiver.getNetworkConnectionType(mContext);
    }

    @Override
    public String getOsInfoValue() {
        // For example "Android 12" on a device whose release string is "12".
        String os = "Android " + Build.VERSION.RELEASE;
        Logger.info(TAG, "getOsInfoValue: " + " " +  os);

        return os;
    }

    public int getSdkVersion() {
        int sdkVersion = Build.VERSION.SDK_INT;
        Logger.info(TAG, "getSdkVersion " + sdkVersion);
        return sdkVersion;
    }

    @Override
    public String getSystemLocale () {
        String systemLocale = Locale.getDefault().toLanguageTag();
        Logger.info(TAG, "getSystemLocale: " + systemLocale);
        return systemLocale;
    }

    @Override
    public String getSystemProperty(String propertyName) {
        // Calls SystemProperties.get(String) through reflection; any failure along the way is
        // printed and null is returned.
        String ret = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);

            ret = (String) get.invoke(null, propertyName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public String getVendorBrand() {
        String brandValue = Build.BRAND;
        Logger.info(TAG, "getVendorBrand " + brandValue);
        return brandValue;
    }

    @Override
    public int getVideoBitrateLimitAvg() {
        return mProfile.bitrateLimitAvg;
    }

    @Override
    public int getVideoBitrateLimitPeak() {
        return mProfile.bitrateLimitPeak;
    }

    /**
     * @param quirk Quirk to look for presence/etc - see constants above
     * @return - true if the profile includes this quirk
     */
    public boolean hasQuirk(int quirk)
    {
        // A bitwise test: with quirks 0x0005, QUIRK_DISABLE_EAC3_DECODING (0x0004) gives true and
        // QUIRK_DISABLE_DOLBY_VISION (0x0002) gives false. A mask of several bits returns true if
        // any one of them is set.
        return ( quirk & mProfile.quirks ) != 0;
    }

    @Override
    public boolean isMagnifyEnabled() {
        return mTextMagnifyEnabled;
    }

    /**
     * Replaces any earlier provider, and null is allowed; a new provider receives the current
     * magnify state at once rather than waiting for the next update.
     */
    public void registerAccessibilityNodeProvider(LunaAccessibilityNodeProvider provider) {
        mLunaAXNodeProvider = provider;

        if (null != mLunaAXNodeProvider) {
            mLunaAXNodeProvider.setEnableMagnify(mTextMagnifyEnabled);
        }
    }

    /**
     * register to receive network connectivity change notifications
     */
    public void registerNetworkConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Listens for the connectivity-change broadcast; until this runs,
        // mConnectivityBroadcastReceiver is registered for nothing.
        DeviceUtils.registerReceiverCompat(mContext, mConnectivityBroadcastReceiver, intentFilter);
    }

    /**
     * register to receive volume and mute change notifications
     */
    public void registerVolumeChangedReceiver() {
        Logger.info(TAG, "registerVolumeChangedReceiver");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VOLUME_CHANGED_ACTION);
        intentFilter.addAction(MUTE_CHANGED_ACTION);
        // One receiver handles both the volume and mute actions.
        DeviceUtils.registerReceiverCompat(mContext, mVolumeChangedReceiver, intentFilter);
    }

    /**
     * unregister for the volume and mute change notifications
     */
    public void unregisterVolumeChangedReceiver() {
        Logger.info(TAG, "unregisterVolumeChangedReceiver");
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // so this must follow registerVolumeChangedReceiver.
        mContext.unregisterReceiver(mVolumeChangedReceiver);
    }

    public boolean hasBuiltinDisplay() {
        return false;
    }

    /**
     * An enabled spoken-feedback service marks the screen reader on; an enabled visual-feedback
     * service marks both screen reader and magnify on. Native and any node provider receive the
     * combined flag. Any exception leaves mTextMagnifyEnabled as it was and skips both
     * notifications.
     */
    public void updateAccessibilityStatus() {
        try {
            boolean screenReaderEnabled = false;
            AccessibilityManager manager = ((AccessibilityManager)(mContext.getSystemService(Context.ACCESSIBILITY_SERVICE)));

            if ((null != manager) && manager.isEnabled()) {
                // Both lists are taken only when the manager exists and accessibility is enabled;
                // otherwise magnify is cleared and Native is told false.
                List<AccessibilityServiceInfo> list = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                List <AccessibilityServiceInfo> list2 =  manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_VISUAL);
                screenReaderEnabled = !list.isEmpty();

                if(!list2.isEmpty()) {
                    screenReaderEnabled = true;
                    mTextMagnifyEnabled = true;
                } else {
                    mTextMagnifyEnabled = false;
                }
            } else {
                mTextMagnifyEnabled = false;
            }

            Native.onScreenReaderStatusChanged(screenReaderEnabled || mTextMagnifyEnabled);

            if (null != mLunaAXNodeProvider) {
                mLunaAXNodeProvider.updateAccessibilityStatus(screenReaderEnabled || mTextMagnifyEnabled);
            }
        } catch (Exception e) {
            String exceptionValue = e.toString();
            e.printStackTrace();
        }
    }
}
