package com.apple.atve.amazon.appletv;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.luna.LunaRenderer;
import gl.LunaGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Device;
import support.Host;
import support.Trace;
import support.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Trace trace;

    @Before
    public void setUp() {
        Device.setUp();
        Host.resetMainActivity();
        trace = Trace.start();
    }

    private static LunaGLSurfaceView glView(MainActivity activity) {
        ViewGroup root = activity.findViewById(R.id.root1);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LunaGLSurfaceView) {
                return (LunaGLSurfaceView) root.getChildAt(i);
            }
        }
        return null;
    }

    private MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = controller.get();
        Waiting.until(() -> glView(activity) != null);
        return activity;
    }

    @Test
    public void launchInstallsTheAppAddsTheGlViewStartsTheEngineAndHidesTheSplashOnTheFirstFrame() {
        MainActivity activity = launch();
        LunaRenderer renderer = App.getApp().eventDispatcher;
        assertEquals(App.AppState.STATE_RUNNING, App.getApp().state);

        Host.onOtherThread(() -> renderer.onSurfaceCreated(null, null, 1920, 1080));
        assertTrue(trace.calls("initLuna").get(0).startsWith("initLuna " + activity.getFilesDir().getAbsolutePath()));
        assertTrue(activity.findViewById(R.id.splashRoot) != null);

        Host.onOtherThread(() -> renderer.onDrawFrame(null));
        Waiting.until(() -> activity.findViewById(R.id.splashRoot) == null);

        assertEquals(1, trace.calls("registerDeviceProperties").size());
        assertEquals(1, trace.calls("registerTextToSpeech").size());
        assertEquals(1, trace.calls("mediaDecoderCapsChanged").size());
        assertEquals(1, trace.calls("registerAXVirtualViews").size());
    }
}
