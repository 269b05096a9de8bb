/*
 * Robolectric tests of AmazonBroadcastReceiver. Each test passes intents straight into onReceive,
 * then reads the display caps strings recorded under displayCapsChanged by Trace. HDMI state
 * events are captured by replacing the app's event dispatcher with one that only stores them. The
 * connected HDCP level from DeviceMediaDrm decides displayType, and the plug's encodings and audio
 * settings decide flags.
 */
package app.amazon.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.os.Looper;
import android.provider.Settings;

import com.apple.atve.amazon.appletv.AmazonDeviceProperties;
import com.apple.atve.amazon.appletv.App;

import app.luna.LunaRenderer;
import device.DisplayCapsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Device;
import host.DeviceMediaDrm;
import support.Trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonBroadcastReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<LunaRenderer.StateEvent> hdmiEvents = new ArrayList<>();
    private AmazonBroadcastReceiver receiver;
    private Trace trace;

    @Before
    public void setUp() {
        Device.setUp();
        App.getApp().eventDispatcher = new AmazonDeeplinkRenderer(context) {
            @Override
            public void handleStateEvent(StateEvent event) {
                hdmiEvents.add(event);
            }
        };
        AmazonDeviceProperties properties = new AmazonDeviceProperties(context);
        receiver = new AmazonBroadcastReceiver(properties, context, new DisplayCapsController(context, properties, true));
        trace = Trace.start();
    }

    /**
     * setConnectedHdcpLevel is static, so the level is put back to HDCP 2.2 after each test.
     * Without this, the next test would start from whatever level this one left.
     */
    @After
    public void tearDown() {
        DeviceMediaDrm.setConnectedHdcpLevel(MediaDrm.HDCP_V2_2);
    }

    /**
     * plug(0) with no encodings sends an empty encodings array, not a missing extra.
     */
    private void plug(int state, int... encodings) {
        receiver.onReceive(context, new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state).putExtra(AudioManager.EXTRA_ENCODINGS, encodings));
    }

    /**
     * Throws if nothing was recorded, so a test that expects no report checks isEmpty instead, as
     * the HDCP retry test does.
     */
    private String lastCaps() {
        List<String> caps = trace.calls("displayCapsChanged");
        return caps.get(caps.size() - 1);
    }

    @Test
    public void plugAndUnplugReportTheDisplayAndItsAudio() {
        plug(1, AudioFormat.ENCODING_E_AC3);
        // The caps string is also the assertion message, so a failure shows the whole string.
        // E_AC3 gives flags 97 and AC3 gives 33. The line that follows shows that HDCP V1 turns
        // displayType 5 into 3.
        assertTrue(lastCaps(), lastCaps().endsWith(",flags=97,displayType=5}"));
        DeviceMediaDrm.setConnectedHdcpLevel(MediaDrm.HDCP_V1);
        plug(1, AudioFormat.ENCODING_AC3);
        assertTrue(lastCaps(), lastCaps().endsWith(",flags=33,displayType=3}"));
        plug(0);
        assertTrue(lastCaps(), lastCaps().endsWith(",flags=0,displayType=0}"));
        // Each plug intent adds one event, so a repeated plug-in adds a second CONNECTED.
        assertEquals(List.of(LunaRenderer.StateEvent.STATE_EVENT_HDMI_CONNECTED, LunaRenderer.StateEvent.STATE_EVENT_HDMI_CONNECTED,
                LunaRenderer.StateEvent.STATE_EVENT_HDMI_DISCONNECTED), hdmiEvents);
    }

    @Test
    public void aLateHdcpLevelIsPickedUpByTheRetries() {
        DeviceMediaDrm.setConnectedHdcpLevel(MediaDrm.HDCP_LEVEL_UNKNOWN);
        plug(1, AudioFormat.ENCODING_AC3);
        // While the level is unknown, plugging in reports no caps yet.
        assertTrue(trace.calls("displayCapsChanged").isEmpty());

        DeviceMediaDrm.setConnectedHdcpLevel(MediaDrm.HDCP_V2_2);
        // Idling the main looper for one second runs the retries posted there, and they now find
        // HDCP 2.2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(lastCaps(), lastCaps().endsWith(",flags=33,displayType=5}"));
        // Only one CONNECTED event is sent, however many retries run.
        assertEquals(List.of(LunaRenderer.StateEvent.STATE_EVENT_HDMI_CONNECTED), hdmiEvents);
    }

    @Test
    public void dreamingIsTrackedAndItsEndReachesTheListener() {
        List<String> stops = new ArrayList<>();
        receiver.setDreamListener(() -> stops.add("stopped"));
        receiver.onReceive(context, new Intent(Intent.ACTION_DREAMING_STARTED));
        assertTrue(receiver.isDreaming());
        receiver.onReceive(context, new Intent(Intent.ACTION_DREAMING_STOPPED));
        assertFalse(receiver.isDreaming());
        assertEquals(List.of("stopped"), stops);

        // The AmazonEngineState extra set to "foreground" is what this intent carries for
        // isAirplayForeground.
        receiver.onReceive(context, new Intent("amazon.intent.action.ap.STATE_CHANGE").putExtra("AmazonEngineState", "foreground"));
        assertTrue(receiver.isAirplayForeground());
    }

    @Test
    public void theAtmosSettingTurnsItsFlagOnAndOff() {
        plug(1, AudioFormat.ENCODING_AC3);
        Settings.Global.putString(context.getContentResolver(), "audio_platform_capabilities",
                "{\"audiocaps\":{\"atmos\":{\"enabled\":true}}}");
        receiver.refreshAudioCapabilities();
        // With the setting enabled, flags rise from 33 to 225, a difference of 192.
        assertTrue(lastCaps(), lastCaps().endsWith(",flags=225,displayType=5}"));

        Settings.Global.putString(context.getContentResolver(), "audio_platform_capabilities",
                "{\"audiocaps\":{\"atmos\":{\"enabled\":false}}}");
        receiver.refreshAudioCapabilities();
        assertTrue(lastCaps(), lastCaps().endsWith(",flags=33,displayType=5}"));

        // Unparsable JSON gives the same flags as Atmos turned off.
        Settings.Global.putString(context.getContentResolver(), "audio_platform_capabilities", "{not json");
        receiver.refreshAudioCapabilities();
        assertTrue(lastCaps(), lastCaps().endsWith(",flags=33,displayType=5}"));
    }

    @Test
    public void externalSurroundSoundUsesTheFixedEncodings() {
        // With this setting at 1, a plug with no encodings reports 97, the same as the E_AC3 plug
        // above.
        Settings.Global.putInt(context.getContentResolver(), "external_surround_sound_enabled", 1);
        plug(1);
        assertTrue(lastCaps(), lastCaps().endsWith(",flags=97,displayType=5}"));
    }
}
