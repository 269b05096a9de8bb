/*
 * Checks what process start-up sets up before any activity exists. The engine's first traced call
 * is init 0, the application instance is registered and its background thread runs. The app starts
 * uninitialised with an AmazonDeeplinkRenderer as its event dispatcher.
 */
package com.apple.atve.amazon.appletv;

import app.amazon.audio.AmazonDeeplinkRenderer;
import app.core.LunaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void theProcessStartsTheEngineAndTheAppItsThreadAndRenderer() {
        assertEquals("init 0", new Trace().lines().get(0));

        assertSame(RuntimeEnvironment.getApplication(), LunaApplication.getInstance());
        assertTrue(LunaApplication.getBackgroundThread().isAlive());
        assertTrue(App.getApp().eventDispatcher instanceof AmazonDeeplinkRenderer);
        assertEquals(App.AppState.STATE_UNINITIALISED, App.getApp().state);
    }
}
