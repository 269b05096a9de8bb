package support;

import keystore.AndroidKeyStoreProvider;

/**
 * What the device gives the app and Robolectric does not: the keystore, and a GL thread.
 */
public final class Host {
    public static void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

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
