/*
 * Tests how AmazonDeviceProperties derives a model name, bitrate and frame-rate limits, quirk
 * flags, firmware version and memory group from build and system properties. It also checks how
 * caption, accessibility, network and volume changes are passed on to the engine. The model and OS
 * name are set before each properties object is built. Broadcasts are delivered by idling the main
 * looper before the trace is checked.
 */
package com.apple.atve.amazon.appletv;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import com.apple.atve.generic.LunaDeviceProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.Locale;

import host.Device;
import support.Trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonDevicePropertiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * The model and OS name are set before construction, so the new object is built with them.
     */
    private AmazonDeviceProperties properties(String model, String osName) {
        ShadowBuild.setModel(model);
        ShadowSystemProperties.override("ro.build.version.name", osName);
        return new AmazonDeviceProperties(context);
    }

    @Test
    public void aKnownModelGetsItsNameLimitsAndQuirks() {
        AmazonDeviceProperties properties = properties("AFTT", "Fire OS 6.2.8.1 (NS6281/3417)");

        assertEquals("Fire TV Stick (Gen 2)", properties.getModelName());
        assertEquals(7000000, properties.getVideoBitrateLimitAvg());
        assertEquals(12000000, properties.getVideoBitrateLimitPeak());
        assertEquals(30, properties.getHighestPlayableFrameRate());
        assertTrue(properties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_AC3_DECODING));
        assertTrue(properties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_DISPLAY_MODE_CHANGES));
        assertFalse(properties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_DOLBY_VISION));
        assertFalse(properties.hasQuirk(AmazonDeviceProperties.QUIRK_FLAG_FORCE_RESUME_ON_LEAVING_SCREENSAVER));
        // The firmware version is the text inside the OS name's parentheses, here NS6281/3417; the
        // full OS name is returned unchanged as the OS info value.
        assertEquals("NS6281/3417", properties.getFirmwareVersion());
        assertEquals("Fire OS 6.2.8.1 (NS6281/3417)", properties.getOsInfoValue());
    }

    @Test
    public void anUnknownModelKeepsItsRawNameAndTheDefaults() {
        // An unlisted model keeps its raw model string as its name and gets the default bitrate
        // limits of 13000000 average and 18000000 peak. Its screensaver resume quirk is on and its
        // AC3 quirk is off.
        AmazonDeviceProperties properties = properties("AFTNEW1", "Fire OS 8");

        assertEquals("AFTNEW1", properties.getModelName());
        assertEquals(13000000, properties.getVideoBitrateLimitAvg());
        assertEquals(18000000, properties.getVideoBitrateLimitPeak());
        assertTrue(properties.hasQuirk(AmazonDeviceProperties.QUIRK_FLAG_FORCE_RESUME_ON_LEAVING_SCREENSAVER));
        assertFalse(properties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_AC3_DECODING));
        // With no parentheses in the OS name, the firmware version is empty.
        assertEquals("", properties.getFirmwareVersion());
    }

    @Test
    public void theMemoryGroupFollowsTheDevicesMemory() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2000000000L;
        shadowOf(activityManager).setMemoryInfo(memory);
        // The same object answers differently after the memory info changes, so memory is read
        // again on each call: 2,000,000,000 bytes gives group 1 and 1,000,000,000 gives group 0.
        AmazonDeviceProperties properties = properties("AFTR", "");
        assertEquals(1, properties.getDeviceMemoryGroup());

        memory.totalMem = 1000000000L;
        shadowOf(activityManager).setMemoryInfo(memory);
        assertEquals(0, properties.getDeviceMemoryGroup());

        memory.totalMem = 2000000000L;
        shadowOf(activityManager).setMemoryInfo(memory);
        // The low-RAM flag forces group 0 even with 2,000,000,000 bytes.
        shadowOf(activityManager).setIsLowRamDevice(true);
        assertEquals(0, properties.getDeviceMemoryGroup());
    }

    @Test
    public void captionsAccessibilityNetworkAndMuteChangesReachTheEngine() {
        AmazonDeviceProperties properties = properties("AFTR", "");
        Trace trace = Trace.start();
        CaptioningManager captions = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        shadowOf(captions).setEnabled(true);
        shadowOf(captions).setLocale(Locale.FRENCH);
        assertTrue(properties.getCaptionStatus());
        assertEquals("", properties.getCaptionLanguage());

        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);

        properties.registerNetworkConnectivityReceiver();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        properties.registerVolumeChangedReceiver();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Two volume broadcasts at volume 0 produce only one onAudioMuteStatusChanged call, so a
        // mute state already reported is not sent again.
        context.sendBroadcast(new Intent(LunaDeviceProperties.VOLUME_CHANGED_ACTION));
        context.sendBroadcast(new Intent(LunaDeviceProperties.VOLUME_CHANGED_ACTION));
        // Idling the main looper delivers the queued broadcasts; without it, the trace checks
        // below would run before the receivers do.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(List.of("onCaptionStatusChanged true"), trace.calls("onCaptionStatusChanged"));
        assertEquals(List.of("onCaptionLanguageChanged fr"), trace.calls("onCaptionLanguageChanged"));
        assertEquals(List.of("onScreenReaderStatusChanged true"), trace.calls("onScreenReaderStatusChanged"));
        assertEquals(1, trace.calls("OnNetworkConnectivityChanged").size());
        assertEquals(List.of("onAudioMuteStatusChanged true"), trace.calls("onAudioMuteStatusChanged"));
        assertTrue(properties.getAudioMutedStatus());
    }

    @Test
    public void magnifyEndsWhenAccessibilityIsTurnedOff() {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        AccessibilityServiceInfo visual = new AccessibilityServiceInfo();
        visual.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setEnabledAccessibilityServiceList(List.of(visual));
        // The base class is built with a default device profile, and with accessibility on and a
        // visual-feedback service enabled, magnify reports true.
        LunaDeviceProperties properties = new LunaDeviceProperties(context, new LunaDeviceProperties.DeviceProfile());
        assertTrue(properties.isMagnifyEnabled());

        shadowOf(manager).setEnabled(false);
        Trace trace = Trace.start();
        // After accessibility is turned off, updateAccessibilityStatus clears magnify, and its
        // last screen reader report to the engine is false.
        properties.updateAccessibilityStatus();

        assertFalse(properties.isMagnifyEnabled());
        List<String> status = trace.calls("onScreenReaderStatusChanged");
        assertEquals("onScreenReaderStatusChanged false", status.get(status.size() - 1));
    }
}
