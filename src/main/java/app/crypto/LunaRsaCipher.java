/*
 * Provides one shared RSA cipher backed by a 2048-bit key pair kept in the Android KeyStore
 * through AndroidKeyStoreUtils. On first construction it generates the pair if the alias is absent
 * and records that in keyCreated. encrypt uses the public key and decrypt uses the private key,
 * both with RSA/ECB/PKCS1Padding. Each call fetches the key by alias again, and failures are
 * logged and returned as null.
 */
package app.crypto;

import android.content.Context;
import android.security.keystore.KeyProperties;

import logging.Logger;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;

public class LunaRsaCipher {

    private static LunaRsaCipher instance;
    private static final Object lock = new Object();

    /**
     * F4 is the public exponent 65537.
     */
    private final static BigInteger publicExponent = RSAKeyGenParameterSpec.F4;
    /**
     * Set to true only when this instance's constructor generated the key; it stays false when the
     * alias already existed or construction threw.
     */
    private volatile boolean keyCreated = false;

    //  data fields
    private final String alias = "com.apple.atve.amazon.luna";

    private AndroidKeyStoreUtils keyStoreUtils;

    // constructor
    private LunaRsaCipher(Context context) {
        try {
            keyStoreUtils = AndroidKeyStoreUtils.getInstance(context);

            // An existing key under the alias is reused, so a key is generated once and survives
            // later instances.
            if (!keyStoreUtils.hasAlias(alias)) {
                createKey(context);
                keyCreated = true;
            } else {
                keyCreated = false;
            }
        } catch (Exception e) {
            Logger.error("LunaRSA", "Exception while creating new Store Keys", e);
        }
    }

    // method to create a new 2048-bit RSA key pair valid for one year
    private void createKey(Context context) {
        Logger.info("LunaRSA", "Creating a new key");
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        // The end date is the creation time plus one year; after that the keystore rejects use of
        // the key.
        end.add(Calendar.YEAR, 1);

        RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(2048, LunaRsaCipher.publicExponent);
        // The empty digest leaves digests unset, and the purpose allows decryption only.
        keyStoreUtils.createKeyPair(spec, alias, "RSA", "", "PKCS1Padding", null,
                KeyProperties.PURPOSE_DECRYPT, start.getTime(), end.getTime());
    }

    public static LunaRsaCipher getInstance(Context context) {
        // Guarded by a dedicated lock; the first caller's Context is the one passed to the key
        // store utilities.
        synchronized (lock) {
            if(instance == null) {
                instance = new LunaRsaCipher(context);
            }

            return instance;
        }
    }

    //Obtain the private key
    private PrivateKey getPrivateKey() {
        return keyStoreUtils.getPrivateKey(alias);
    }

    //Obtain the public key
    private RSAPublicKey getPublicKey() {
        return (RSAPublicKey) keyStoreUtils.getPublicKey(alias);
    }

    //Decrypt data encrypted with the public key using the private key (RSA ECB PKCS1Padding)
    public synchronized byte[] decrypt(byte[] data) {

        try {
            Logger.info("LunaRSA", "Decrypt data");
            PrivateKey key = getPrivateKey();
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return c.doFinal(data);
        } catch (Exception e) {
            Logger.error("LunaRSA", "Exception while decrypting the content", e);
        }

        return null;
    }

    //Encrypt data using the public key (RSA ECB PKCS1Padding)
    public synchronized byte[] encrypt(byte[] data) {

        try {
            Logger.info("LunaRSA", "encrypting data.  Plaintext: ");
            RSAPublicKey key = getPublicKey();
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            // With a 2048-bit modulus and PKCS#1 v1.5 padding, the input may be at most 245 bytes
            // (256 minus 11), and the output is always 256 bytes.
            return c.doFinal(data);
        } catch (Exception e) {
            Logger.error("LunaRSA", "Exception while encrypting the content", e);
        }

        return null;
    }

    /**
     * Not synchronized; the volatile field still gives readers the value written by the
     * constructor.
     */
    public boolean isKeyCreated() {
        return keyCreated;
    }
}
