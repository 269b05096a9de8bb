/*
 * Drives a native engine from the callbacks of a GL surface and from activity lifecycle and HDMI
 * events. The first onSurfaceCreated initializes the engine with the app id, display size,
 * density, refresh rate and launch arguments, then posts the window state recorded so far and runs
 * any pending deep link; later surface creations only restore the surface. Lifecycle and HDMI
 * events reduce to a window state. Once the engine is initialized, each change of that state is
 * posted to it and also switches onDrawFrame between native drawing and clearing the buffer.
 * Intents from onNewIntent are held until initialization and then sent as deep links.
 */
package app.luna;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.view.ModdedGLSurfaceView;

import com.apple.atve.generic.LunaSecureStorage;
import com.apple.atve.luna.Native;

import logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class LunaRenderer implements ModdedGLSurfaceView.Renderer {
    /**
     * Called once when the engine reports termination, then cleared.
     */
    private DestroyCallback destroyCallback;
    private FrameCallback frameCallback;
    /**
     * Set when a frame reports app termination; after that, onDrawFrame returns false without
     * drawing.
     */
    private Boolean destroyed;
    private Context context;
    private String appId;
    /**
     * Written by updateWindowVisibility and read by onDrawFrame; true means frames are cleared
     * instead of drawn by the engine.
     */
    private AtomicBoolean minimized;
    /**
     * Becomes true at the end of the first onSurfaceCreated; until then, window changes are only
     * recorded and intents only stored.
     */
    private boolean initialized;
    private Display display;
    /**
     * Intent extra that is checked before the intent's data URI when reading a deep link.
     */
    private final String deepLinkKey = "com.apple.sony.sonySelect.deepLinkUri";
    /**
     * Latest unhandled intent; its extras also supply launch arguments at initialization.
     */
    private Intent pendingIntent;
    /**
     * Cleared on ACTIVITY_CREATED; while false, the computed window state is always NOT_VISIBLE.
     */
    private boolean hdmiConnected = false;

    private enum WindowState {
        WINDOW_STATE_NOT_VISIBLE,
        WINDOW_STATE_VISIBLE,
        WINDOW_STATE_NO_FOCUS
    }
    /**
     * Last computed state; updateWindowVisibility compares against it so events are posted only on
     * a change.
     */
    WindowState windowState;

    private enum ActivityState {
        ACTIVITY_STATE_UNINITIALIZED,
        ACTIVITY_STATE_CREATED,
        ACTIVITY_STATE_PAUSED,
        ACTIVITY_STATE_RUNNING,
        ACTIVITY_STATE_STOPPED,
        ACTIVITY_STATE_DESTROYED,
        ACTIVITY_STATE_SURFACE_DESTROYED,
        ACTIVITY_STATE_LOST_FOCUS
    }
    ActivityState activityState;

    public enum StateEvent {
        STATE_EVENT_ACTIVITY_CREATED,
        STATE_EVENT_ACTIVITY_RUNNING,
        STATE_EVENT_ACTIVITY_PAUSED,
        STATE_EVENT_ACTIVITY_RESUMED,
        STATE_EVENT_ACTIVITY_DESTROYED,
        STATE_EVENT_ACTIVITY_STOPPED,
        STATE_EVENT_HDMI_CONNECTED,
        STATE_EVENT_HDMI_DISCONNECTED,
        STATE_EVENT_ACTIVITY_SURFACE_DESTROYED
    }

    public interface FrameCallback {
        public void onFrameDrawn();
    }

    public interface DestroyCallback {
        public void onRendererDestroyed();
    }

    /**
     * The default display captured here is reused later for metrics and refresh rate.
     */
    public LunaRenderer(Context context) {
        this.activityState = ActivityState.ACTIVITY_STATE_UNINITIALIZED;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.display = wm.getDefaultDisplay();
        this.initialized = false;
        this.windowState = WindowState.WINDOW_STATE_NOT_VISIBLE;
        this.pendingIntent = null;
        this.frameCallback = null;
        this.destroyCallback = null;
        this.destroyed = false;
        this.minimized = new AtomicBoolean(false);
        this.context = context;
    }

    /**
     * Prefers the string extra under deepLinkKey, falls back to the intent's data URI, and returns
     * null when neither exists.
     */
    private String extractDeepLink(Intent intent) {
        String deepLinkURI;
        BaseBundle bundle = intent.getExtras();
        if(bundle == null)
            deepLinkURI = null;
        else
            deepLinkURI = bundle.getString(deepLinkKey);
        if(deepLinkURI != null) {
            // Nothing to do
        }
        else if(intent.getData() != null) {
            deepLinkURI = intent.getData().toString();
        }
        else
            deepLinkURI = null;

        if(deepLinkURI != null)
            Logger.log("ModdedGLSurfaceView.Render", "Receiving Deep Link URI from command: " + deepLinkURI);
        return deepLinkURI;
    }

    /**
     * Example: HDMI connected with activity LOST_FOCUS gives NO_FOCUS, which posts UNFOCUSED but
     * leaves minimized unchanged, so the engine keeps drawing. Any activity state other than
     * RUNNING or LOST_FOCUS, or HDMI disconnected, gives NOT_VISIBLE.
     */
    private void updateWindowVisibility() {
        WindowState newState = WindowState.WINDOW_STATE_NOT_VISIBLE;

        if (hdmiConnected) {
            if (activityState.equals(ActivityState.ACTIVITY_STATE_RUNNING))
                newState = WindowState.WINDOW_STATE_VISIBLE;
            if (activityState.equals(ActivityState.ACTIVITY_STATE_LOST_FOCUS))
                newState = WindowState.WINDOW_STATE_NO_FOCUS;
        }

        Logger.log("ModdedGLSurfaceView.Render", "updateWindowVisibility: " + newState + " (" +
            "state:" + activityState.name() +
            ", HDMI:" + hdmiConnected + ")");

        // With no change there is no event, so repeated lifecycle events post nothing.
        if (windowState == newState)
             return;

        synchronized(this) {
            windowState = newState;
            // Before initialization the state is only stored; onSurfaceCreated posts it at launch.
            if (initialized) {
                switch (newState) {
                case WINDOW_STATE_VISIBLE:
                    Logger.log("ModdedGLSurfaceView.Render", "post window MAXIMIZED event");
                    minimized.set(false);
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MAXIMIZED);
                    break;
                case WINDOW_STATE_NOT_VISIBLE:
                    Logger.log("ModdedGLSurfaceView.Render", "post window MINIMIZED event");
                    minimized.set(true);
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MINIMIZED);
                    break;
                case WINDOW_STATE_NO_FOCUS:
                    Logger.log("ModdedGLSurfaceView.Render", "post window UNFOCUS event");
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_UNFOCUSED);
                    break;
                }
            }
        }
    }

    /**
     * Densities are truncated to whole DPI (xdpi 320.9 becomes 320) before being passed along with
     * the new size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Logger.log("ModdedGLSurfaceView.Render", "Surface Changed width:" + width + " height:" + height);

        int dpi_x, dpi_y;
        DisplayMetrics metrics = new DisplayMetrics();

        // Get screen density in DPI and send it to Native code
        display.getMetrics(metrics);
        dpi_x = (int) metrics.xdpi;
        dpi_y = (int) metrics.ydpi;

        Native.surfaceDimensionsChanged(width, height, dpi_x, dpi_y);
    }

    /**
     * Returns true only when a frame counts as drawn. While minimized, the buffer is cleared to
     * transparent black and still reported as drawn, so the frame callback runs. Once the engine
     * reports termination, the destroy callback runs a single time and every later call returns
     * false at once.
     */
    @Override
    public boolean onDrawFrame(GL10 gl10) {
        int retVal;

        if(destroyed)
            return false;

        if(minimized.get()) {
            gl10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            retVal = Native.FRAME_RESULT_FRAME_DRAWN;
            Logger.log("ModdedGLSurfaceView.Render", "clearing GL");
        } else {
            retVal = Native.drawFrame();
        }

        // Any result other than FRAME_DRAWN or APP_TERMINATED, including NO_ROOT, returns false
        // with no callback.
        switch(retVal) {
        default:
        case Native.FRAME_RESULT_NO_ROOT:
            break;
        case Native.FRAME_RESULT_FRAME_DRAWN:
            if(frameCallback != null)
                frameCallback.onFrameDrawn();
            return true;
        case Native.FRAME_RESULT_APP_TERMINATED:
            if(destroyCallback != null) {
                destroyCallback.onRendererDestroyed();
                destroyCallback = null;
            }
            destroyed = true;
            return false;
        }

        return false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig config, int width, int height) {
        Logger.log("ModdedGLSurfaceView.Render", "LunaRenderer::onSurfaceCreated()");

        // The first call initializes the engine, and appId must already be set because it is
        // passed to initLuna; later calls only restore the surface.
        if(!initialized) {
            Native.registerSecureStorage(new LunaSecureStorage(context));

            // The refresh rate is rounded to the nearest integer, so 59.94 becomes 60.
            int dpi_x, dpi_y, refresh_rate;
            DisplayMetrics metrics = new DisplayMetrics();

            // Get the actual screen refresh rate and send it to Native code
            refresh_rate = Math.round(display.getRefreshRate());

            // Get screen size and density in DPI and send it to Native code
            display.getMetrics(metrics);
            dpi_x = (int) metrics.xdpi;
            dpi_y = (int) metrics.ydpi;

            Logger.log("ModdedGLSurfaceView.Render", "xdpi: " + metrics.xdpi + "ydpi: " + metrics.ydpi);

            // Stays null when there is no pending intent or it has no extras; otherwise it takes
            // the string array extra "args".
            String[] argArray = null;

            if (pendingIntent != null) {
                BaseBundle extras = pendingIntent.getExtras();
                if (extras != null) {
                    argArray = extras.getStringArray("args");
                    Logger.log("launch", "Forwarding intent extra arguments to the engine");
                }
            }

            Native.initLuna(appId, width, height, dpi_x, dpi_y, refresh_rate, argArray);
            Logger.setEngineInitialized(true);
        } else {
            Logger.log("ModdedGLSurfaceView.Render", "surfaceRestored");

            Native.surfaceRestored();
        }

        // initialized is set inside this lock after the launch events and the pending deep link.
        // onNewIntent locks the same object, so an intent that arrives meanwhile is either run
        // here or run directly once initialized.
        synchronized(this) {
            /* Do not post events twice */
            if(!initialized) {
                // NOT_VISIBLE has no case, so nothing is posted when the window is not visible at
                // launch.
                switch(windowState) {
                case WINDOW_STATE_VISIBLE:
                    Logger.log("ModdedGLSurfaceView.Render", "post window MAXIMIZED event at launch");
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MAXIMIZED);
                    break;
                case WINDOW_STATE_NO_FOCUS:
                    Logger.log("ModdedGLSurfaceView.Render", "post window UNFOCUSED event at launch");
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_UNFOCUSED);
                }

                executeDeepLink();
                initialized = true;
            }
        }
    }

    /**
     * Clears pendingIntent whether a link was sent or none was found.
     */
    public void executeDeepLink() {

        if(pendingIntent == null)
            return;

        // Parse and decode deeplink
        String deepLinkURI = extractDeepLink(pendingIntent);
        if(deepLinkURI == null) {
            pendingIntent = null;
            return;
        }

        Logger.log("Deeplink", "Receiving Deep Link URI from command: " + deepLinkURI);
        try {
            // Percent-decoded as UTF-8; if that encoding is reported unsupported, the undecoded
            // string is sent.
            deepLinkURI = URLDecoder.decode(deepLinkURI, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException encEx) {
            Logger.log("Deeplink", "executeDeepLink: UnsupportedEncodingException");
        }

        if(isContinueWatching(pendingIntent)) {
            Logger.log("Deeplink", "add ContinueWatching origin");

            // Check if there's already a query in the url.
            if(pendingIntent.getData().getQuery() != null) {
                // Add Origin param to "&"-seperated value
                deepLinkURI += "&origin=ContinueWatching";
            } else {
                // Add Origin param to "?"-seperated value
                deepLinkURI += "?origin=ContinueWatching";
            }
        }

        Logger.log("Deeplink", "Sending Deep Link URI to Native: " + deepLinkURI);

        Native.deepLink(deepLinkURI);

        pendingIntent = null;
    }

    /**
     * Decided by the subclass; the result only controls whether the origin parameter is added.
     */
    public abstract boolean isContinueWatching(Intent intent);

    /**
     * CREATED resets HDMI to disconnected without posting, so the window stays not visible until a
     * connected event. STOPPED posts the visibility change and then ACTIVITY_STOP. DESTROYED posts
     * ACTIVITY_DESTROY without recomputing visibility.
     */
    public void handleStateEvent(StateEvent event) {
        // RUNNING and RESUMED both mark the activity as running, and PAUSED marks it as having
        // lost focus, so a paused activity on a connected display shows NO_FOCUS rather than
        // NOT_VISIBLE.
        switch(event) {
        case STATE_EVENT_ACTIVITY_CREATED:
            activityState = ActivityState.ACTIVITY_STATE_CREATED;
            hdmiConnected = false;
            break;
        case STATE_EVENT_ACTIVITY_RUNNING:
            activityState = ActivityState.ACTIVITY_STATE_RUNNING;
            updateWindowVisibility();
            break;
        case STATE_EVENT_ACTIVITY_RESUMED:
            activityState = ActivityState.ACTIVITY_STATE_RUNNING;
            updateWindowVisibility();
            break;
        case STATE_EVENT_ACTIVITY_PAUSED:
            activityState = ActivityState.ACTIVITY_STATE_LOST_FOCUS;
            updateWindowVisibility();
            break;
        case STATE_EVENT_ACTIVITY_STOPPED:
            activityState = ActivityState.ACTIVITY_STATE_STOPPED;
            updateWindowVisibility();
            Native.postLunaEvent(Native.LUNA_EVENT_ACTIVITY_STOP);
            break;
        case STATE_EVENT_ACTIVITY_DESTROYED:
            activityState = ActivityState.ACTIVITY_STATE_DESTROYED;
            Native.postLunaEvent(Native.LUNA_EVENT_ACTIVITY_DESTROY);
            break;
        // Losing the surface makes the window not visible, which sets minimized once initialized.
        case STATE_EVENT_ACTIVITY_SURFACE_DESTROYED:
            activityState = ActivityState.ACTIVITY_STATE_SURFACE_DESTROYED;
            updateWindowVisibility();
            break;
        case STATE_EVENT_HDMI_CONNECTED:
            hdmiConnected = true;
            updateWindowVisibility();
            break;
        case STATE_EVENT_HDMI_DISCONNECTED:
            hdmiConnected = false;
            updateWindowVisibility();
            break;
        }
    }

    public void setFrameCallback(FrameCallback callback) {
        frameCallback = callback;
    }

    public void setDestroyCallback(DestroyCallback callback) {
        destroyCallback = callback;
    }

    /**
     * Shares its lock with the initialization block of onSurfaceCreated; before initialization the
     * intent is only stored, replacing any earlier pending one.
     */
    public synchronized void onNewIntent(Intent intent) {
        pendingIntent = intent;
        if(initialized) {
            executeDeepLink();
        }
    }

    /**
     * Must be called before the first onSurfaceCreated, which passes the id to initLuna.
     */
    public void setAppId(String id) {
        appId = id;
    }
}
