package support;

/**
 * What a test plays of the host beyond host.Device: a process restart, and other threads.
 */
public final class Host {
    /**
     * As after a restart of the app's process: the RSA cipher is made again and finds its key in
     * the keystore.
     */
    public static void restartCipher() {
        try {
            java.lang.reflect.Field instance = app.crypto.LunaRsaCipher.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new process starts with MainActivity's static installer state cleared.
     */
    public static void resetMainActivity() {
        try {
            Class<?> main = Class.forName("com.apple.atve.amazon.appletv.MainActivity");
            java.lang.reflect.Field updater = main.getDeclaredField("appUpdater");
            updater.setAccessible(true);
            updater.set(null, null);
            java.lang.reflect.Field state = main.getDeclaredField("updateState");
            state.setAccessible(true);
            state.set(null, app.luna.AppInstaller.State.STATE_INVALID);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs work on its own thread, as the GL thread or a background thread would, and waits. */
    public static void onOtherThread(Runnable work) {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }
}
