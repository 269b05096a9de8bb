/*
 * Wraps the platform "AndroidKeyStore" provider in one shared instance: the constructor loads the
 * keystore once, and later calls create or look up entries by alias. createKeyPair has the key
 * pair generated inside the keystore, using KeyGenParameterSpec on Android N and above and the
 * older KeyPairGeneratorSpec, which needs the stored Context, below that. The lookup methods
 * return the certificate chain, a private key reference or the public key for an alias. Every
 * public instance method is synchronized on the instance, so keystore access is serialized.
 * Checked exceptions are logged and turned into false or null results.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;

import logging.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class AndroidKeyStoreUtils {
    private static AndroidKeyStoreUtils instance; // Singleton

    /**
     * Held weakly so the shared instance does not keep the Context alive; it is read only on the
     * pre-N generation path, and get() there yields null once the Context has been collected.
     */
    private final WeakReference contextRef;

    private KeyStore keyStore;  // keyStore instance to interact with Android KeyStore

    private AndroidKeyStoreUtils(Context context) {
        try {
            Logger.info("AndroidKeyStoreUtils", "Starting Keystore Creation and Load");
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            // Required to initialize an empty keystore:
            keyStore.load(null);
            Logger.info("AndroidKeyStoreUtils", "End Keystore Creation and Load");

        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            // Load failures are only logged; the object is still built, and getInstance caches it.
            Logger.error("AndroidKeyStoreUtils", "Error Initializing AndroidKeyStore", e);
        }

        contextRef = new WeakReference<>(context);
    }

    //Get the singleton instance of the keystore utilities
    public static synchronized AndroidKeyStoreUtils getInstance(Context context) {
        // Only the first caller's Context is kept; contexts passed on later calls are ignored.
        if(instance == null) {
            instance = new AndroidKeyStoreUtils(context);
        }
        return instance;
    }

    // Check whether a record has already been created with the alias specified
    public synchronized boolean hasAlias(String alias) {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            Logger.error("AndroidKeyStoreUtils", "Exception while checking for an alias", e);
        }
        // An exception is reported as false, so callers treat the alias as missing and go on to
        // generate a key for it.
        return false;
    }

    // Create a new asymmetric key pair of the specified algorithm within the Android KeyStore
    public synchronized void createKeyPair(AlgorithmParameterSpec algorithmParameterSpec, String alias,
                                           String algorithm, String digest, String padding, byte[] attestationChallenge,
                                           int purpose, Date notBefore, Date notAfter) {
        KeyPairGenerator kpg;

        try {
            Logger.warn("AndroidKeyStoreUtils", "Obtaining the instance of keyPairGenerator for algorithm: " + algorithm);
            // With this provider the generated pair is stored under the alias in the keystore, and
            // the private key is never returned as raw bytes. If the algorithm or provider is
            // missing, the method returns without creating anything.
            kpg = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            Logger.error("AndroidKeyStoreUtils", "Exception while obtaining the instance of keyPairGenerator", e);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            KeyStoreWarmup.prepare();

            // The key is usable from notBefore until notAfter for both creating and using results,
            // and it is not tied to user authentication.
            KeyGenParameterSpec.Builder builder = KeyGenSpecFactory.createBuilder(alias, purpose)
                    .setAlgorithmParameterSpec(algorithmParameterSpec)
                    .setUserAuthenticationRequired(false)
                    .setKeyValidityStart(notBefore)
                    .setKeyValidityForOriginationEnd(notAfter)
                    .setKeyValidityForConsumptionEnd(notAfter);

            // Null or empty digest and padding are left unset. For example, LunaRsaCipher passes
            // "" as the digest and "PKCS1Padding" as the padding, so only the padding is set.
            if(!TextUtils.isEmpty(digest)) {
                builder.setDigests(digest);
            }

            if(!TextUtils.isEmpty(padding)) {
                builder.setEncryptionPaddings(padding);
            }

            // The attestation challenge is added only when one is given; CryptoUtils and
            // LunaRsaCipher both pass null.
            if(attestationChallenge != null) {
                //Requires Android N or higher
                builder.setAttestationChallenge(attestationChallenge);
            }

            try {
                // The KeyPair returned by generateKeyPair is discarded because callers fetch the
                // keys again by alias.
                kpg.initialize(builder.build());
                // Generates the asymmetric key pair and store it into the KeyStore
                kpg.generateKeyPair();
            } catch (InvalidAlgorithmParameterException e) {
                Logger.error("AndroidKeyStoreUtils", "Exception while generating the keypair", e);
            }
        } else {
            Logger.info("AndroidKeyStoreUtils", "Generating Asymmetric keypair on older devices");

            // The legacy spec carries only the alias, a fixed certificate subject, serial number 1
            // and the validity dates; algorithmParameterSpec, purpose, digest, padding and the
            // challenge are not used on this path.
            KeyPairGeneratorSpec keySpec = new KeyPairGeneratorSpec.Builder((Context) contextRef.get())
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=Apple, O=Android Authority"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(notBefore)
                    .setEndDate(notAfter)
                    .build();

            try {
                kpg.initialize(keySpec);
            } catch (InvalidAlgorithmParameterException e) {
                Logger.error("AndroidKeyStoreUtils", "Exception while generating the keypair", e);
            }

            kpg.generateKeyPair();
        }
    }

    // Obtain the certificate chain within the KeyStore for alias
    public synchronized Certificate[] getCertificateChain(String alias) {
        try {
            // The KeyStore contract returns null when the alias has no entry or no chain.
            return keyStore.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            Logger.error("AndroidKeyStoreUtils", "Exception while retrieving certificate chain from KeyStore", e);
        }

        return null;
    }

    // Obtain a key reference for the secure key
    public synchronized PrivateKey getPrivateKey(String alias) {
        try {
            // From P on, the key is read directly with getKey; earlier versions read the whole
            // PrivateKeyEntry and take its key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (PrivateKey) keyStore.getKey(alias, null);
            } else {
                KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                return pkEntry.getPrivateKey();
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            Logger.error("AndroidKeyStoreUtils", "Exception while retrieving key for alias " + alias, e);
        }

        return null;
    }

    // Obtain a reference to public key for local asymmetric key transactions
    public synchronized PublicKey getPublicKey(String alias) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From P on, the public key comes from the certificate stored for the alias.
                return keyStore.getCertificate(alias).getPublicKey();
            } else {
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                // A missing entry falls through to the null return.
                if(entry != null) {
                    return entry.getCertificate().getPublicKey();
                }
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            Logger.error("AndroidKeyStoreUtils", "Exception while retrieving public key for alias " + alias, e);
        }

        return null;
    }
}
