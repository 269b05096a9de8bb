/*
 * Robolectric tests of DisplayModeSwitcher against five fake modes on the default display. The
 * tests check which preferredDisplayModeId the switcher writes on the current activity's window.
 * They also check how filterHdmiIntent treats HDMI plug intents while a switch is under way. In
 * these tests false means the intent is dropped.
 */
package app.amazon.audio;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Display;

import com.apple.atve.amazon.appletv.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayModeSwitcherTest {
    private Activity activity;
    private DisplayModeSwitcher switcher;

    @Before
    public void setUp() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1920, 1080, 60f), new Display.Mode(2, 1920, 1080, 50f),
                new Display.Mode(3, 1920, 1080, 23.976f), new Display.Mode(4, 1920, 1080, 59.94f),
                new Display.Mode(5, 1280, 720, 23.976f));
        activity = Robolectric.setupActivity(Activity.class);
        App.getApp().setCurrentActivity(activity);
        switcher = new DisplayModeSwitcher();
        switcher.enable();
    }

    /**
     * Runs pending main-looper tasks before reading the window, so a mode applied through the
     * looper is visible.
     */
    private int preferredMode() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getAttributes().preferredDisplayModeId;
    }

    private static Intent plug(int state) {
        return new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state);
    }

    @Test
    public void aRequestedRatePicksTheModeThatFitsIt() {
        switcher.setRequestedMode(1920, 1080, 23.976f);
        // 1920x1080 at 23.976 matches mode 3 exactly.
        assertEquals(3, preferredMode());
        assertTrue(switcher.isSwitching());

        switcher.setRequestedMode(1280, 720, 50f);
        // Mode 2 (1920x1080@50) wins over mode 5, the only 1280x720 mode, whose rate is 23.976. So
        // the rate matters more than the size here.
        assertEquals(2, preferredMode());

        switcher.setRequestedMode(3840, 2160, 24f);
        // This request starts no switch and leaves the window at mode 2.
        assertFalse(switcher.isSwitching());
        assertEquals(2, preferredMode());

        // A request before enable() knows no modes yet; enable() then applies it.
        DisplayModeSwitcher early = new DisplayModeSwitcher();
        early.setRequestedMode(1920, 1080, 23.976f);
        early.enable();
        assertEquals(3, preferredMode());
    }

    @Test
    public void hdmiIntentsAreDroppedWhileSwitchingUntilAPlugInOrTheTimeout() {
        switcher.setRequestedMode(1920, 1080, 23.976f);
        preferredMode();
        // An unplug during the switch is dropped, while an unrelated intent such as dreaming
        // passes through.
        assertFalse(switcher.filterHdmiIntent(plug(0)));
        assertTrue(switcher.filterHdmiIntent(new Intent(Intent.ACTION_DREAMING_STARTED)));
        // A plug-in passes and also ends the switch.
        assertTrue(switcher.filterHdmiIntent(plug(1)));
        assertFalse(switcher.isSwitching());

        switcher.setRequestedMode(1920, 1080, 50f);
        preferredMode();
        assertTrue(switcher.isSwitching());
        // Five seconds of idle time lets the switch time out, after which an unplug passes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(switcher.isSwitching());
        assertTrue(switcher.filterHdmiIntent(plug(0)));
    }
}
