/*
 * Robolectric tests of MediaRouterCallback and DisplayCapsController's flags for each output mode.
 * A callback is added to the live-audio MediaRouter, and the shadow router adds and removes a
 * Bluetooth route. The test then checks the audioOutputChanged and displayCapsChanged calls that
 * Trace records.
 */
package app.amazon.audio;

import android.content.Context;
import android.media.MediaRouter;

import com.apple.atve.amazon.appletv.AmazonDeviceProperties;

import device.DisplayCapsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.Device;
import support.Trace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaRouterCallbackTest {
    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void aBluetoothRouteDropsTheEncodedFormatsAndTheDefaultRouteBringsThemBack() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayCapsController controller = new DisplayCapsController(context, new AmazonDeviceProperties(context), true);
        // Starts from flags 0x60 and display type 5, so the Bluetooth route has encoded formats to
        // drop.
        controller.changeDisplayCaps(0x60, 5);
        MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, new MediaRouterCallback(context, controller));
        Trace trace = Trace.start();

        shadowOf(router).addBluetoothRoute();
        // On the Bluetooth route the BT mode's flags are 0, and the first caps report carries only
        // flags=1.
        assertEquals(0, controller.getFlagsForMode(DisplayCapsController.OutputMode.BT));
        shadowOf(router).removeBluetoothRoute();
        // Selecting the default route brings 0x60 back, and 0x60 plus that 1 gives the final
        // flags=97 (0x61).
        router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, router.getDefaultRoute());

        List<String> outputs = trace.calls("audioOutputChanged");
        // The first output change reports true for Bluetooth, and the last reports false after the
        // default route is selected.
        assertEquals("audioOutputChanged true", outputs.get(0));
        assertEquals("audioOutputChanged false", outputs.get(outputs.size() - 1));
        List<String> caps = trace.calls("displayCapsChanged");
        assertEquals("displayCapsChanged {displayWidth=1280,displayHeight=720,refreshRate=60.0,flags=1,displayType=5}", caps.get(0));
        assertEquals("displayCapsChanged {displayWidth=1280,displayHeight=720,refreshRate=60.0,flags=97,displayType=5}",
                caps.get(caps.size() - 1));
    }

    @Test
    public void defaultFlagsLeaveTheBluetoothFlagsAlone() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayCapsController controller = new DisplayCapsController(context, new AmazonDeviceProperties(context), true);
        controller.setFlagsForMode(DisplayCapsController.OutputMode.BT, 0x20);
        // Each output mode keeps its own flags, so setting DEFAULT to 0xe0 leaves BT at 0x20.
        controller.setFlagsForMode(DisplayCapsController.OutputMode.DEFAULT, 0xe0);

        assertEquals(0x20, controller.getFlagsForMode(DisplayCapsController.OutputMode.BT));
        assertEquals(0xe0, controller.getFlagsForMode(DisplayCapsController.OutputMode.DEFAULT));
    }
}
