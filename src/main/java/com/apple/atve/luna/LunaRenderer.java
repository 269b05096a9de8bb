package com.apple.atve.luna;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.ModdedGLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the native engine from the GL thread. It also turns activity lifecycle and HDMI events
 * into window visibility events that are posted to the engine once it has launched.
 */
public class LunaRenderer implements ModdedGLSurfaceView.Renderer {

    private static final String TAG = "ModdedGLSurfaceView.Render";

    private Display mDisplay;
    private String mPath;
    private boolean mLaunched;
    private Intent mDeepLinkIntent = null;
    private boolean mHdmiConnected = false;
    public interface FirstFrameDrawnCallback {
        void onFirstFrameDrawn();
    }
    private FirstFrameDrawnCallback firstFrameDrawnCallback = null;
    public interface LunaTerminatedCallback {
        void onLunaTerminatedCallback();
    }
    private LunaTerminatedCallback mLunaTerminatedCallback = null;

    // Event-driven window state.
    WindowState mWindowState;
    // Pull-based activity state,
    ActivityState mActivityState = ActivityState.ACTIVITY_STATE_UNINITIALIZED;

    /**
     * Once set, drawing stops for good; the engine is never asked to draw again.
     */
    private Boolean mLunaTerminated = false;

    private enum WindowState {
        WINDOW_STATE_NOT_VISIBLE,
        WINDOW_STATE_VISIBLE,
        WINDOW_STATE_NO_FOCUS,
    }

    private enum ActivityState {
        ACTIVITY_STATE_UNINITIALIZED,
        ACTIVITY_STATE_CREATED,
        ACTIVITY_STATE_PAUSED,
        ACTIVITY_STATE_RUNNING,
        ACTIVITY_STATE_STOPPED,
        ACTIVITY_STATE_DESTROYED,
        ACTIVITY_STATE_SURFACE_DESTROYED,
        ACTIVITY_STATE_LOST_FOCUS,
    }

    public enum StateEvent {
        STATE_EVENT_ACTIVITY_CREATED,
        STATE_EVENT_ACTIVITY_RUNNING,
        STATE_EVENT_ACTIVITY_PAUSED,
        STATE_EVENT_ACTIVITY_RESUMED,
        STATE_EVENT_ACTIVITY_DESTROYED,
        STATE_EVENT_ACTIVITY_STOPPED,
        STATE_EVENT_HDMI_CONNECTED,
        STATE_EVENT_HDMI_DISCONNECTED,
        STATE_EVENT_ACTIVITY_SURFACE_DESTROYED,
    }

    public boolean isLaunched() {
        return mLaunched;
    }

    public void registerFirstFrameDrawnCallback(FirstFrameDrawnCallback callback) {
        firstFrameDrawnCallback = callback;
    }

    public void registerLunaTerminatedCallback(LunaTerminatedCallback callback) { mLunaTerminatedCallback = callback; }

    public LunaRenderer(Context libraryContext) {
        mDisplay = ((WindowManager) libraryContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mLaunched = false;

        // Assume NOT VISIBLE at startup (WINDOW_STATE_NOT_VISIBLE).
        mWindowState = WindowState.WINDOW_STATE_NOT_VISIBLE;
        mDeepLinkIntent = null;
    }

    /**
     * Before launch the intent is only stored. Its extras then supply launch arguments, and its
     * URI is sent once the engine is initialized.
     */
    public synchronized void setDeepLinkIntent(Intent intent) {
        mDeepLinkIntent = intent;
        if (mLaunched) {
            executeDeepLink();
        }
    }

    public void setPath(String path) {
        mPath = path;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig, int width, int height) {
        Log.d(TAG, "LunaRenderer::onSurfaceCreated()");

        // Only the first surface initializes the engine; later surfaces restore it. Refresh rate
        // and DPI are truncated, so 59.94 Hz becomes 59.
        if (!mLaunched) {

            //update DPI values
            DisplayMetrics metrics = new DisplayMetrics();
            //update FP values
            int refreshRateHz = (int) mDisplay.getRefreshRate();

            mDisplay.getMetrics(metrics);
            Log.d(TAG, "xdpi: " + metrics.xdpi + "ydpi: " + metrics.ydpi);

            // Grab the luna arguments from the extras of mDeepLinkIntent, if any.
            String[] args = null;
            // Extras are read here, before executeDeepLink clears the intent.
            if( mDeepLinkIntent != null)
            {
                Bundle bundle = mDeepLinkIntent.getExtras();
                if (bundle != null) {
                    args = bundle.getStringArray("args");
                    Log.d("launch", "Forwarding intent extra arguments to the engine");
                }
            }

            //width, height, dpi_x, dpi_y -> values are converted from float to int
            Native.initLuna(mPath, width, height, (int) metrics.xdpi, (int) metrics.ydpi, refreshRateHz, args);

            // Let the Log class know that it can forward log messages, now that the native Logger has been created.
            Log.setLunaInitialized(true);
        } else {
            Log.d(TAG, "surfaceRestored");
            Native.surfaceRestored();
        }

        // Shares the lock with updateWindowVisibility. A state change before launch is only
        // stored, so it is posted exactly once: here at launch or later by updateWindowVisibility.
        // NOT_VISIBLE posts nothing at launch.
        synchronized (LunaRenderer.this) {
            if (!mLaunched) {
                // Send the current window state to the engine at launch.
                switch (mWindowState) {
                    case WINDOW_STATE_NO_FOCUS:
                        Log.d(TAG, "post window UNFOCUSED event at launch");
                        Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_UNFOCUSED);
                        break;
                    case WINDOW_STATE_VISIBLE:
                        Log.d(TAG, "post window MAXIMIZED event at launch");
                        Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MAXIMIZED);
                        break;
                    default:
                        break;
                }

                // Runs before mLaunched is set, so a concurrent setDeepLinkIntent does not execute
                // the same intent a second time.
                executeDeepLink();
                mLaunched = true;
            }
        }
    }

    public Intent getDeepLinkIntent() {
        return mDeepLinkIntent;
    }

    public void executeDeepLink() {
        if (mDeepLinkIntent != null) {
            Uri uri = mDeepLinkIntent.getData();
            if (uri != null) {
                String toSend = uri.toString();
                Log.d("Deeplink", "Receiving Deep Link URI from command: " + toSend);
                // Decode the URI before handing it to the engine
                try {
                    // On an encoding exception the raw URI string is sent. URLDecoder also turns
                    // '+' into a space.
                    toSend = URLDecoder.decode(toSend, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    Log.d("Deeplink", "executeDeepLink: UnsupportedEncodingException");
                }

                Log.d("Deeplink", "Sending Deep Link URI to Native: " + toSend);
                Native.deepLink(toSend);
            }
            // Clear the intent so the deep link is only used once.
            mDeepLinkIntent = null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        //Dimensions values are pased in pixels.
        Log.d(TAG, "Surface Changed width:"+width+" height:"+height);
        //update DPI values
        DisplayMetrics metrics = new DisplayMetrics();
        mDisplay.getMetrics(metrics);
        Native.surfaceDimensionsChanged(width, height, (int) metrics.xdpi, (int) metrics.ydpi );
    }

    @Override
    public boolean onDrawFrame(GL10 gl10) {
        // The return value tells the surface view whether to swap buffers.
        if (mLunaTerminated) {
            // We are no longer rendering. Just return false, indicating
            // we are not ready to swap yet.
            return false;
        }
        // Anything but a drawn frame or a terminated engine means nothing to swap.
        int ret = Native.drawFrame();
        switch (ret) {
            case Native.FRAME_RESULT_FRAME_DRAWN:
                // This is called on every frame drawn, not only the first one.
                if (null != firstFrameDrawnCallback) {
                    firstFrameDrawnCallback.onFirstFrameDrawn();
                }
                return true;
            case Native.FRAME_RESULT_APP_TERMINATED:
                // Luna has terminated.
                if (null != mLunaTerminatedCallback) {
                    mLunaTerminatedCallback.onLunaTerminatedCallback();
                    // Cleared so the termination callback fires at most once.
                    mLunaTerminatedCallback = null;
                }
                mLunaTerminated = true;
                return false;
            default:
                // Nothing was drawn, nothing to swap.
                return false;
        }
    }

    // Notify application of visible/hidden state changes. Used for pausing/resuming the application
    // when the application gets minimized / maximized, and when HDMI gets disconnected and reconnected.
    private void updateWindowVisibility() {
        // Visible only with HDMI connected and the activity running; unfocused only with HDMI
        // connected and the activity paused. Everything else, including any state while HDMI is
        // disconnected, counts as not visible.
        WindowState state = WindowState.WINDOW_STATE_NOT_VISIBLE;

        if (mHdmiConnected) {
            if (mActivityState.equals(ActivityState.ACTIVITY_STATE_RUNNING)) {
                state = WindowState.WINDOW_STATE_VISIBLE;
            }
            if (mActivityState.equals(ActivityState.ACTIVITY_STATE_LOST_FOCUS)) {
                state = WindowState.WINDOW_STATE_NO_FOCUS;
            }
        }

        Log.d(TAG, "updateWindowVisibility: " + state + " (state:" + mActivityState.name() +
                ", HDMI:" + mHdmiConnected + ")");
        // Only changes are posted, so repeated lifecycle events produce no duplicate engine
        // events.
        if (mWindowState == state) {
            // Calling updateWindowVisibility repeatedly is not an error.
            return;
        }
        // Before launch the new state is only recorded; onSurfaceCreated reads it under the same
        // lock.
        synchronized (LunaRenderer.this) {
            mWindowState = state;
            // Before launch the state is posted from onSurfaceCreated.
            if (!mLaunched) {
                return;
            }

            switch (mWindowState) {
                case WINDOW_STATE_NO_FOCUS:
                    Log.d(TAG, "post window UNFOCUS event");
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_UNFOCUSED);
                    break;
                case WINDOW_STATE_NOT_VISIBLE:
                    // Notify native application that the window is hidden
                    Log.d(TAG, "post window MINIMIZED event");
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MINIMIZED);
                    break;
                case WINDOW_STATE_VISIBLE:
                    // Notify native application that the window is visible
                    Log.d(TAG, "post window MAXIMIZED event");
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MAXIMIZED);
                    break;
            }
        }
    }

    /**
     * Lifecycle and HDMI events update the tracked state. Most of them then recompute visibility,
     * and some also post their own engine event.
     */
    public void onStateEvent(StateEvent stateEvent) {

        switch (stateEvent) {
            case STATE_EVENT_ACTIVITY_CREATED:
                // Creation resets HDMI to disconnected without posting anything, so the window
                // stays not visible until HDMI is reported connected.
                mActivityState = ActivityState.ACTIVITY_STATE_CREATED;
                // Assume HDMI is not connected until told otherwise.
                mHdmiConnected = false;
                break;
            case STATE_EVENT_ACTIVITY_RUNNING:
                mActivityState = ActivityState.ACTIVITY_STATE_RUNNING;
                updateWindowVisibility();
                break;
            case STATE_EVENT_ACTIVITY_RESUMED:
                mActivityState = ActivityState.ACTIVITY_STATE_RUNNING;
                updateWindowVisibility();
                break;
            case STATE_EVENT_ACTIVITY_PAUSED:
                mActivityState = ActivityState.ACTIVITY_STATE_LOST_FOCUS;
                updateWindowVisibility();
                break;
            case STATE_EVENT_ACTIVITY_STOPPED:
                mActivityState = ActivityState.ACTIVITY_STATE_STOPPED;
                updateWindowVisibility();
                // Visibility is posted first, normally as MINIMIZED when launched, and only then
                // ACTIVITY_STOP.
                Native.postLunaEvent(Native.LUNA_EVENT_ACTIVITY_STOP);
                break;
            case STATE_EVENT_ACTIVITY_DESTROYED:
                mActivityState = ActivityState.ACTIVITY_STATE_DESTROYED;
                // Destruction posts only ACTIVITY_DESTROY, and visibility is not recomputed.
                Native.postLunaEvent(Native.LUNA_EVENT_ACTIVITY_DESTROY);
                break;
            case STATE_EVENT_ACTIVITY_SURFACE_DESTROYED:
                mActivityState = ActivityState.ACTIVITY_STATE_SURFACE_DESTROYED;
                updateWindowVisibility();
                break;
            case STATE_EVENT_HDMI_CONNECTED:
                mHdmiConnected = true;
                updateWindowVisibility();
                break;
            case STATE_EVENT_HDMI_DISCONNECTED:
                mHdmiConnected = false;
                updateWindowVisibility();
                break;
        }
    }
}
