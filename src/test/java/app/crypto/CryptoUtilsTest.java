/*
 * Checks the crypto utilities of the device properties against the Android keystore. With the
 * signing key removed, signing fails. Fetching the certificates then yields a PEM certificate, and
 * a signature made afterwards verifies with that certificate's public key.
 */
package app.crypto;

import com.apple.atve.amazon.appletv.AmazonDeviceProperties;
import com.apple.atve.native_interfaces.CryptoUtilsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    @Test
    public void certificatesComeWithASignatureThatTheirKeyVerifies() throws Exception {
        Device.setUp();
        CryptoUtilsInterface crypto = new AmazonDeviceProperties(RuntimeEnvironment.getApplication()).getCryptoUtils();
        byte[] data = "challenge".getBytes(StandardCharsets.UTF_8);
        // Before the key exists, signing fails and says so.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removing the FPKey entry makes the missing-key case certain, so SignData reports status
        // -1.
        keyStore.deleteEntry("FPKey");
        assertEquals(-1, crypto.SignData(data).status);

        CryptoUtilsInterface.CryptoUtilsResponse certificates = crypto.GetCertificates();
        assertEquals(0, certificates.status);
        String pem = new String(certificates.data, StandardCharsets.UTF_8);
        assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE-----") && pem.endsWith("-----END CERTIFICATE-----"));
        // The body between the markers goes to the basic Base64 decoder, which rejects line
        // breaks, so the certificate text must be one unbroken Base64 run.
        String body = pem.substring("-----BEGIN CERTIFICATE-----".length(), pem.length() - "-----END CERTIFICATE-----".length());
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body)));

        CryptoUtilsInterface.CryptoUtilsResponse signed = crypto.SignData(data);
        assertEquals(0, signed.status);
        // The signature must be an ECDSA signature over the SHA-256 digest of the data, in the DER
        // form the Java verifier reads.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signed.data));

        // A second call returns certificate data of the same length as the first.
        assertEquals(certificates.data.length, crypto.GetCertificates().data.length);
    }
}
