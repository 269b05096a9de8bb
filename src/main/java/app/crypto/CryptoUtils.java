package app.crypto;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;

import com.apple.atve.native_interfaces.CryptoUtilsInterface;

import logging.Logger;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

public class CryptoUtils implements CryptoUtilsInterface {

    final AndroidKeyStoreUtils keyStoreUtils;
    private final String keyAlias = "FPKey";

    public CryptoUtils(Context context) {
        keyStoreUtils = AndroidKeyStoreUtils.getInstance(context);
    }

    /***
     * Creates the EC signing key pair for the FPKey alias in the Android KeyStore if it
     * does not exist yet, and returns its certificate chain.
     *
     * Requires Android 6.0 or higher
     *
     * @return Certificate Chain representing FPKey
     */
    private Certificate[] obtainCertificates() {
        Certificate[] certChain = new Certificate[0]; //return certs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.info("CryptoUtils", "Method not supported on older version of Devices");
            return certChain;
        }
        Logger.info("CryptoUtils", "Generating New Certs");

        Calendar c = Calendar.getInstance();

        c.set(2036, Calendar.DECEMBER, 1);       // 2036 Dec 1
        final Date notBefore = c.getTime();
        Logger.info("CryptoUtils","Warning date set to " + notBefore);
        c.set(2038, Calendar.FEBRUARY, 1);       // 2038 Feb 1
        final Date notAfter = c.getTime();
        Logger.info("CryptoUtils","Expiration date set to " + notAfter);
        Date currentDate = new Date();

        if (currentDate.after(notBefore)) {
            Logger.warn("CryptoUtils", "Warning approaching 32 bit Date wrap bug. You have until Jan 19 2038 to fix this");
        }

        if (!keyStoreUtils.hasAlias(keyAlias)) {
            Logger.info("CryptoUtils", "Generating Asymmetric Keypair for " + keyAlias + " alias");
            try {
                ECGenParameterSpec paramSpec = new ECGenParameterSpec( "secp256r1");
                keyStoreUtils.createKeyPair(paramSpec, keyAlias, "EC", "SHA-256", null,
                        null, KeyProperties.PURPOSE_SIGN, currentDate, notAfter);
            } catch (Exception e) {
                Logger.error("CryptoUtils", "Exception received while generating asymmetric key pair ", e);
                return certChain;
            }
        }

        try {
            certChain = keyStoreUtils.getCertificateChain(keyAlias);
        } catch (Exception e) {
            Logger.error("CryptoUtils", "Exception received while retrieving the certificate chain ", e);
        }
        Logger.info("CryptoUtils", "Number of certificates retrieved from the keystore: " + certChain.length);

        return certChain;
    }

    /***
     * GetCertificates from the Android KeyStore for the FPKey alias.
     * Note: This generates the key pair and its certificate chain if it has not been generated before.
     * @return CryptoUtilsResponse containing status and certChain
     */
    @Override
    public CryptoUtilsResponse GetCertificates() {
        Logger.info("CryptoUtils", "GetCertificates");
        CryptoUtilsResponse info = new CryptoUtilsResponse(-1);
        try {
            Certificate[] outCertificate = obtainCertificates();

            if(outCertificate.length == 0) {
                return info;
            }

            if (outCertificate[0] instanceof X509Certificate) {
                StringBuilder certData = new StringBuilder();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    for (Certificate cert : outCertificate) {
                        certData.append("-----BEGIN CERTIFICATE-----");
                        certData.append(Base64.getEncoder().encodeToString(cert.getEncoded()));
                        certData.append("-----END CERTIFICATE-----");
                    }
                    info.data = certData.toString().getBytes(StandardCharsets.UTF_8);

                    Logger.info("LunaDeviceProperties", "CertData Size in bytes: " + info.data.length);
                    info.status = 0;
                }

                Logger.info("LunaDeviceProperties", "CertData: " + certData);
            } else {
                info.status = -2;  //Unsupported Key format
            }
        } catch (Exception e) {
            Logger.error("CryptoUtils", "Exception while retrieving Certificates from the KeyStore", e);
            info.status = -1;
        }
        return info;
    }

    /***
     * SignData with the FPKey private key held in the Android KeyStore.
     * @param dataToBeSigned Provide the data to be signed
     * @return CryptoUtilsResponse containing Status and Signed Data. If signing failed the status is -1 and the data is empty
     */
    @Override
    public CryptoUtilsResponse SignData(byte[] dataToBeSigned) {
        Logger.info("CryptoUtils", "SignData");
        CryptoUtilsResponse info = new CryptoUtilsResponse(0);
        try {
            // Just using SHA256 digest with ECDSA

            Signature signature;

            signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyStoreUtils.getPrivateKey(keyAlias));
            signature.update(dataToBeSigned);
            info.data = signature.sign();

            Logger.info("LunaDeviceProperties", "SignedData: " + Arrays.toString(info.data));

        } catch (SignatureException | InvalidKeyException | NoSuchAlgorithmException e) {
            Logger.error("CryptoUtils", "Exception while signing the data", e);
            info.status = -1;
        } catch (Exception e) {
            Logger.error("CryptoUtils", "Unknown Runtime Exception while signing the data. This device does not have Android keychain configured correctly?", e);
            info.status = -1;
        }

        return info;
    }
}
