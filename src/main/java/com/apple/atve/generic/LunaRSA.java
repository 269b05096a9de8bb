/*
 * Opens the Android keystore and makes sure an RSA key pair exists under a fixed alias, generating
 * one when it is missing. encrypt uses the public key from the entry's certificate and decrypt
 * uses the private key, both with RSA/ECB/PKCS1Padding. didCreateNewKeyStoreValue tells callers
 * whether this instance generated the pair, so data encrypted under an earlier pair cannot be
 * decrypted. Errors are caught and logged; encrypt and decrypt return null on failure.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class LunaRSA {

    static String testPlainText = "This is a plain text which need to be encrypted by Java RSA ";
    //Create keystore instance
    private KeyStore m_Keystore;
    //Alias used for storing in the keystore
    private final String lunaAlias = "com.apple.atve.amazon.luna";

    /**
     * Set true once the constructor finds the alias missing and calls createNewKeyStoreKeys. That
     * method swallows its own errors, so the flag is true even if generation failed. It stays
     * false if getInstance or load throws.
     */
    private boolean m_newKeyStoreValue = false;
    public LunaRSA(Context context) {

        try {
            //Use the Android keystore
            this.m_Keystore = KeyStore.getInstance("AndroidKeyStore");

            // An AndroidKeyStore instance must be loaded before it can be queried; it takes no
            // input stream.
            m_Keystore.load(null);

            // check for existing entry in keyStore
            if (m_Keystore != null && m_Keystore.containsAlias(lunaAlias)) {
                m_newKeyStoreValue = false;
            } else {
                createNewKeyStoreKeys(context);
                m_newKeyStoreValue = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean didCreateNewKeyStoreValue(){
        return m_newKeyStoreValue;
    }
    /**
     * With KeyPairGeneratorSpec, generateKeyPair stores the pair in the keystore under the alias,
     * so its return value is not needed. The self-signed certificate has serial 1 and is valid
     * from now until one year later.
     */
    private void createNewKeyStoreKeys(Context context) {

        Log.d("LunaRSA", "you are creating a new key");
        try {
            /*Create a new key pair generator*/
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            keyGen.initialize(

                    /* This is how the defined key is accessed via alias at the
                    keystore */

                    new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(lunaAlias)
                            .setSubject(new X500Principal("CN=Apple, O=Android Authority"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build()

            );
            /* KeyPairGenerator create key pair */
            keyGen.generateKeyPair();
        } catch (Exception e) {
            Log.e("LunaRSA",Log.getStackTraceString(e));
        }
    }

    /**
     * Removes the entry for the given alias. Any keystore error is logged and ignored.
     */
    private void deleteKeyFromKeyStore(String deleteAlias) {
        try {
            m_Keystore.deleteEntry(deleteAlias);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Helper method to get Key from Keystore*/
    private PrivateKey getPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {

        PrivateKey returnedValue;
        // From Android P the private key is read with getKey. Older versions read the whole
        // PrivateKeyEntry. A missing alias gives a null entry, and the NullPointerException is
        // caught in encrypt or decrypt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            returnedValue = (PrivateKey) m_Keystore.getKey(lunaAlias, null);
        } else {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) m_Keystore.getEntry(lunaAlias, null);
            returnedValue = entry.getPrivateKey();
        }
        return returnedValue;
    }

    /* Helper method to get Public Key from Keystore*/
    private RSAPublicKey getPublicKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {

        RSAPublicKey returnedValue;
        // The public key is taken from the entry's certificate on both code paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Certificate cert = m_Keystore.getCertificate(lunaAlias);
            returnedValue = (RSAPublicKey) cert.getPublicKey();
        } else {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) m_Keystore.getEntry(lunaAlias, null);
            Certificate cert = entry.getCertificate();
            returnedValue = (RSAPublicKey)cert.getPublicKey();
        }
        return returnedValue;
    }

    /**
     * PKCS#1 v1.5 padding limits the input to the modulus length in bytes minus 11, for example
     * 245 bytes for a 2048-bit key. Longer input throws inside doFinal and the method returns
     * null.
     */
    public byte[] encrypt( byte[] msg ){
        try {

            Log.d("LunaRSA", "encrypting data.  Plaintext: " );
            RSAPublicKey plainTextPublicKey = getPublicKey();

            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            inputCipher.init(Cipher.ENCRYPT_MODE, plainTextPublicKey );

            return inputCipher.doFinal(msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if the key is missing, the ciphertext was made with another key, or the padding
     * check fails.
     */
    public byte[] decrypt(byte[] msg ) {
        try {
            Log.d("LunaRSA", "Decrypt data");
            PrivateKey privateKey = getPrivateKey();

            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            inputCipher.init(Cipher.DECRYPT_MODE, privateKey );

            byte[] decryptedBytes = inputCipher.doFinal(msg);
            Log.d("LunaRSA","decrypted data length: "+decryptedBytes.length);
            return decryptedBytes;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
