package logging;

import android.util.Log;

/**
 * The program's one logger, over android.util.Log. LunaRenderer marks with setEngineInitialized
 * when the engine is up; Native has no log entry point, so every line goes to android.util.Log.
 */
public abstract class Logger {
    private static volatile boolean engineInitialized = false;

    public static void setEngineInitialized(boolean initialized) {
        engineInitialized = initialized;
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
