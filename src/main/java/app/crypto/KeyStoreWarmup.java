package app.crypto;

import logging.Logger;

import java.security.KeyStore;

/**
 * Loads the AndroidKeyStore once before the first key generation, so the keystore is ready when
 * KeyPairGenerator asks it to store the new pair.
 */
public abstract class KeyStoreWarmup {
    private static boolean prepared = false;

    public static synchronized void prepare() {
        if (prepared) {
            return;
        }
        try {
            KeyStore.getInstance("AndroidKeyStore").load(null);
            prepared = true;
        } catch (Exception e) {
            Logger.error("KeyStoreWarmup", "Exception while loading the AndroidKeyStore", e);
        }
    }
}
