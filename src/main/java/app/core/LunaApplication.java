/*
 * Serves as the process-wide application base: loading the class loads the native "luna" library
 * and initialises it, and onCreate starts one shared background HandlerThread. Static accessors
 * expose the instance, the thread, its looper and the application context. The instance field is
 * not assigned here, so a subclass must set it before any accessor is used.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.apple.atve.luna.Native;

import app.luna.LunaRenderer;
import device.HdmiBroadcastReceiver;

public abstract class LunaApplication extends Application {

    /**
     * Every static accessor dereferences this, so calling them while it is null throws.
     */
    protected static LunaApplication instance;
    private final String tag = "BaseApplication";
    private HandlerThread backgroundThread;

    // Native library loading
    static {
        // Runs once when the class is loaded, before any instance exists, so Native is ready
        // before onCreate.
        System.loadLibrary("luna");
        Native.init(Native.getCdmMode());
    }

    public HdmiBroadcastReceiver receiver = null;
    public LunaRenderer eventDispatcher = null;

    public static LunaApplication getInstance() {
        return instance;
    }

    public static HandlerThread getBackgroundThread() {
        return instance.backgroundThread;
    }

    public static Looper getBackgroundLooper() {
        // getLooper waits until the started thread has prepared its looper; it returns null if the
        // thread is not alive.
        return instance.backgroundThread.getLooper();
    }

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started here and stopped only by LunaActivity.cleanup, which quits and joins it.
        backgroundThread = new HandlerThread("LunaBackgroundThread");
        backgroundThread.start();
    }
}
