/*
 * Drives the renderer that starts the engine. Surface creation starts the engine once, intents
 * carry launch arguments and deep links, and activity and HDMI state changes become window events.
 * Deep links and state events that arrive before the engine runs wait for the surface; afterwards
 * they pass straight through. A drawn frame and the engine's end go to registered callbacks.
 */
package app.luna;

import android.content.Intent;
import android.net.Uri;

import com.apple.atve.amazon.appletv.App;
import com.apple.atve.luna.Native;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.Device;
import support.Host;
import support.Trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LunaRendererTest {
    private LunaRenderer renderer;
    private Trace trace;

    @Before
    public void setUp() {
        Device.setUp();
        renderer = App.getApp().eventDispatcher;
        // The app id set here is what initLuna receives as its first argument, the install root.
        renderer.setAppId("/install/root");
        trace = Trace.start();
    }

    private void surfaceCreated() {
        // Runs onSurfaceCreated on another thread with a 1920x1080 surface.
        Host.onOtherThread(() -> renderer.onSurfaceCreated(null, null, 1920, 1080));
    }

    @Test
    public void surfaceCreationStartsTheEngineWithTheInstallRootAndTheLaunchArguments() {
        // The args string array is appended to the initLuna call in bracketed, comma-separated
        // form.
        renderer.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("args", new String[] {"--mode", "tv"}));
        surfaceCreated();

        assertEquals(List.of("registerSecureStorage com.apple.atve.generic.LunaSecureStorage"), trace.calls("registerSecureStorage"));
        List<String> init = trace.calls("initLuna");
        assertEquals(1, init.size());
        assertTrue(init.get(0), init.get(0).startsWith("initLuna /install/root 1920 1080 "));
        assertTrue(init.get(0), init.get(0).endsWith(" [--mode,tv]"));

        // A second surface creation does not start the engine again; it yields one surfaceRestored
        // call instead.
        surfaceCreated();
        assertEquals(1, trace.calls("initLuna").size());
        assertEquals(1, trace.calls("surfaceRestored").size());
    }

    @Test
    public void deepLinksAreDecodedAndWaitForTheEngine() {
        renderer.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/show%20one")));
        assertTrue(trace.calls("deepLink").isEmpty());
        surfaceCreated();
        assertEquals(List.of("deepLink https://tv.example/show one"), trace.calls("deepLink"));

        // A link can also come in this string extra instead of the view data; it is decoded the
        // same way, so %2F becomes a slash.
        renderer.onNewIntent(new Intent().putExtra("com.apple.sony.sonySelect.deepLinkUri", "https://tv.example/a%2Fb"));
        // With contentDiscoveryType browse, origin=ContinueWatching is appended, after & when the
        // link already has a query and after ? when it has none. With search, the link is left
        // unchanged.
        renderer.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/play?id=7"))
                .putExtra("contentDiscoveryType", "browse"));
        renderer.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/play"))
                .putExtra("contentDiscoveryType", "browse"));
        renderer.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/play"))
                .putExtra("contentDiscoveryType", "search"));

        assertEquals(List.of("deepLink https://tv.example/show one", "deepLink https://tv.example/a/b",
                "deepLink https://tv.example/play?id=7&origin=ContinueWatching",
                "deepLink https://tv.example/play?origin=ContinueWatching",
                "deepLink https://tv.example/play"), trace.calls("deepLink"));
    }

    @Test
    public void activityAndHdmiStatesPostWindowEventsOnceTheEngineRuns() {
        // These three arrive before the engine runs and post nothing until the surface is created,
        // which then posts a single event 1.
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_CREATED);
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_RUNNING);
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_HDMI_CONNECTED);
        assertTrue(trace.calls("postLunaEvent").isEmpty());

        surfaceCreated();
        assertEquals(List.of("postLunaEvent 1"), trace.calls("postLunaEvent"));

        // The second of two pauses posts nothing. In order, paused, resumed, HDMI disconnected,
        // stopped and destroyed post 4, 1, 0, 2 and 3.
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_PAUSED);
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_PAUSED);
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_RESUMED);
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_HDMI_DISCONNECTED);
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_STOPPED);
        renderer.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_DESTROYED);

        assertEquals(List.of("postLunaEvent 1", "postLunaEvent 4", "postLunaEvent 1", "postLunaEvent 0",
                "postLunaEvent 2", "postLunaEvent 3"), trace.calls("postLunaEvent"));
    }

    @Test
    public void aDrawnFrameReachesTheFrameCallbackAndTheEngineEndReachesTheDestroyCallbackOnce() {
        List<String> callbacks = new ArrayList<>();
        renderer.setFrameCallback(() -> callbacks.add("frame"));
        renderer.setDestroyCallback(() -> callbacks.add("destroyed"));
        surfaceCreated();

        // Only the first drawn frame reaches the frame callback and returns true; the next draw
        // returns false.
        assertTrue(renderer.onDrawFrame(null));
        assertFalse(renderer.onDrawFrame(null));
        assertEquals(List.of("frame"), callbacks);

        // Releasing keycode 4, Android's back key, through Native ends the engine here. The next
        // draw fires the destroy callback, and a later draw does not fire it again.
        Native.keyInput(4, 0, false);
        assertFalse(renderer.onDrawFrame(null));
        assertFalse(renderer.onDrawFrame(null));
        assertEquals(List.of("frame", "destroyed"), callbacks);
    }
}
