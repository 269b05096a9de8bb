/*
 * Runs the main activity through launch, engine start, deep links, lifecycle changes, exit, store
 * detection, and consent and capability broadcasts, checking the engine calls in the trace and the
 * resulting Android state. Each test resets the host and main activity, then launches with a
 * launcher intent. It waits for the GL view and starts the engine by creating the renderer's
 * surface on another thread. Private fields are read through reflection, and broadcasts are picked
 * from everything the application has sent.
 */
package com.apple.atve.amazon.appletv;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.ViewGroup;

import app.luna.LunaRenderer;
import consent.ConsentListener;
import gl.LunaGLSurfaceView;

import com.apple.atve.generic.PlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import host.Device;
import support.Host;
import support.Trace;
import support.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private Trace trace;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Device.setUp();
        Host.resetMainActivity();
        trace = Trace.start();
    }

    /**
     * Searches only the direct children of root1 and returns the first GL surface view, or null
     * while none is there.
     */
    private static LunaGLSurfaceView glView(MainActivity activity) {
        ViewGroup root = activity.findViewById(R.id.root1);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LunaGLSurfaceView) {
                return (LunaGLSurfaceView) root.getChildAt(i);
            }
        }
        return null;
    }

    private void launch() {
        // setup runs create, start and resume; the helper then polls until root1 holds the GL
        // view, which later steps rely on.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        Waiting.until(() -> glView(activity) != null);
    }

    private LunaRenderer startEngine() {
        LunaRenderer renderer = App.getApp().eventDispatcher;
        Host.onOtherThread(() -> renderer.onSurfaceCreated(null, null, 1920, 1080));
        return renderer;
    }

    /**
     * Reads a declared, possibly private field of the given class; a null owner reads a static
     * field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Keeps, in order, the broadcasts the application has sent with the given action, including
     * those sent during launch.
     */
    private List<String> broadcasts(String action) {
        return shadowOf(application).getBroadcastIntents().stream().map(Intent::getAction).filter(action::equals)
                .collect(Collectors.toList());
    }

    @Test
    public void launchInstallsTheAppAddsTheGlViewStartsTheEngineAndHidesTheSplashOnTheFirstFrame() {
        launch();
        LunaRenderer renderer = startEngine();
        assertEquals(App.AppState.STATE_RUNNING, App.getApp().state);
        // The engine's install root is the activity's files directory, passed along with the
        // 1920x1080 surface size.
        assertTrue(trace.calls("initLuna").get(0).startsWith("initLuna " + activity.getFilesDir().getAbsolutePath() + " 1920 1080 "));
        assertTrue(activity.findViewById(R.id.splashRoot) != null);

        Host.onOtherThread(() -> renderer.onDrawFrame(null));
        // The splash goes away only after a frame is drawn, and its removal is waited for rather
        // than assumed to be immediate.
        Waiting.until(() -> activity.findViewById(R.id.splashRoot) == null);

        assertEquals(List.of("registerDeviceProperties com.apple.atve.amazon.appletv.AmazonDeviceProperties"),
                trace.calls("registerDeviceProperties"));
        assertEquals(List.of("registerTextToSpeech com.apple.atve.generic.LunaTextToSpeech"), trace.calls("registerTextToSpeech"));
        assertEquals(1, trace.calls("mediaDecoderCapsChanged").size());
        assertEquals(1, trace.calls("registerAXVirtualViews").size());
        assertTrue(trace.calls("displayCapsChanged").get(0).endsWith("displayType=5}"));
        assertEquals(List.of("postLunaEvent 1"), trace.calls("postLunaEvent"));
        // The app's receiver must be registered with the application itself.
        assertTrue(shadowOf(application).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == App.getApp().receiver));
    }

    @Test
    public void aDeepLinkByANewIntentReachesTheEngine() {
        launch();
        startEngine();
        // The encoded ? and = in the view data are decoded before the link reaches the engine.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/watch%3Fid%3D7")));
        assertEquals(List.of("deepLink https://tv.example/watch?id=7"), trace.calls("deepLink"));
    }

    @Test
    public void pauseAndStopReachTheEngineAndTheMediaSession() throws Exception {
        launch();
        startEngine();
        // The media session is reached through the PlayerHelper singleton's bridge and then that
        // bridge's session field.
        Object bridge = field(field(null, PlayerHelper.class, "sPlayerHelperSingleton"), PlayerHelper.class, "mLunaMediaSession");
        MediaSessionCompat session = (MediaSessionCompat) field(bridge, bridge.getClass(), "session");

        // Stopping deactivates the session, and starting and resuming activate it again; the
        // engine gets the window events listed below in this order.
        controller.pause().stop();
        assertFalse(session.isActive());
        controller.start().resume();
        assertTrue(session.isActive());

        assertEquals(List.of("postLunaEvent 1", "postLunaEvent 4", "postLunaEvent 0", "postLunaEvent 2", "postLunaEvent 1"),
                trace.calls("postLunaEvent"));

        // Once destroyed, the activity no longer hears audio route changes.
        MediaRouter router = (MediaRouter) activity.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        controller.pause().stop().destroy();
        Trace destroyed = Trace.start();
        shadowOf(router).addBluetoothRoute();
        assertEquals(List.of(), destroyed.calls("audioOutputChanged"));
    }

    @Test
    public void backAtTheEnginesRootExitsTheAppThroughCleanup() {
        launch();
        LunaRenderer renderer = startEngine();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // After the back press a frame is drawn, and the test then waits until the process is
        // killed.
        Host.onOtherThread(() -> renderer.onDrawFrame(null));
        Waiting.until(() -> ShadowProcess.wasKilled(Process.myPid()));

        assertEquals(App.AppState.STATE_TERMINATING, App.getApp().state);
        assertTrue(activity.isFinishing());
        // Cleanup registers null device properties as the second registration and ends with window
        // event 3, and the background thread has stopped.
        assertEquals("registerDeviceProperties null", trace.calls("registerDeviceProperties").get(1));
        assertEquals("postLunaEvent 3", trace.calls("postLunaEvent").get(trace.calls("postLunaEvent").size() - 1));
        assertFalse(App.getBackgroundThread().isAlive());
    }

    @Test
    public void aStoreInstallGetsTheAmazonStoreAndASideLoadedOneNone() {
        launch();
        // With no installer package set, launch registers IapNotAvailableHandler.
        assertEquals(List.of("registerIapManager com.apple.atve.iap.IapNotAvailableHandler"), trace.calls("registerIapManager"));

        // The host and main activity are reset so the second launch starts over, now with the
        // store's installer package set, which registers AmazonIapManager.
        Host.resetMainActivity();
        application.getPackageManager().setInstallerPackageName(application.getPackageName(), "com.amazon.venezia");
        launch();
        assertEquals("registerIapManager com.apple.atve.amazon.appletv.iap.AmazonIapManager", trace.calls("registerIapManager").get(1));
    }

    @Test
    public void consentBroadcastsReachTheListenerAndCapabilityRequestsAreAnswered() throws Exception {
        launch();
        ConsentListener consent = (ConsentListener) field(activity, MainActivity.class, "consentListener");
        // Launch sends one consent status request. The status broadcast with the personalization
        // extra set to true is delivered by idling the main looper and sets hasConsented.
        assertEquals(1, broadcasts(ConsentListener.ACTION_REQUEST_CONSENT_STATUS).size());
        application.sendBroadcast(new Intent(ConsentListener.ACTION_CONSENT_STATUS).putExtra(
                "com.amazon.tv.developer.dataservice.extras.CUSTOMER_HAS_CONSENTED_TO_CONTENT_PERSONALIZATION", true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(consent.hasConsented());

        assertEquals(1, broadcasts(CapabilityRequestReceiver.ACTION_CAPABILITIES).size());
        // Even while paused, a capability request is answered with a second capabilities
        // broadcast.
        controller.pause();
        application.sendBroadcast(new Intent(CapabilityRequestReceiver.ACTION_REQUEST_CAPABILITIES));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts(CapabilityRequestReceiver.ACTION_CAPABILITIES).size());
        // The first capabilities broadcast is addressed to one package and names MainActivity as
        // the play-intent class.
        Intent answer = shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> CapabilityRequestReceiver.ACTION_CAPABILITIES.equals(intent.getAction())).findFirst().get();
        assertEquals("com.amazon.tv.launcher", answer.getPackage());
        assertEquals(MainActivity.class.getName(), answer.getStringExtra("amazon.intent.extra.PLAY_INTENT_CLASS"));
    }
}
