/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with a KeyStore over one in-memory store shared by all its instances and RSA
 * and EC key pair generators that take the platform's KeyGenParameterSpec (or the older
 * KeyPairGeneratorSpec), make the pair with the JDK and store it under the spec's alias with a
 * self-signed certificate. The host (the tests, the start command) installs it before the app
 * first uses the keystore.
 */
package keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

/**
 * Only a KeyStore and RSA and EC key pair generators are registered. The platform's
 * AndroidKeyStore provider also offers AES and HMAC key generators.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Entries live only in this JVM and vanish when it exits, whereas the device keystore keeps
     * keys across process restarts and reboots.
     */
    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

    private static final class Entry {
        final PrivateKey key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(PrivateKey key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        for (String algorithm : new String[] {"RSA", "EC"}) {
            putService(new Service(this, "KeyPairGenerator", algorithm, Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator(algorithm);
                }
            });
        }
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = STORE.get(alias);
            // This returns the JDK's own private key, whose encoded form is readable; keys from
            // the device keystore give null from getEncoded.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = STORE.get(alias);
            return entry == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = STORE.get(alias);
            return entry == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = STORE.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Secret keys are refused here, though the device keystore accepts them as entries
            // with KeyProtection.
            if (!(key instanceof PrivateKey)) {
                throw new KeyStoreException("only private keys with a certificate chain are kept");
            }
            STORE.put(alias, new Entry((PrivateKey) key, chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The device keystore accepts trusted certificate entries. Here they are refused, and
            // engineIsCertificateEntry is always false to match.
            throw new KeyStoreException("certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            STORE.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(STORE.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return STORE.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return STORE.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return STORE.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : STORE.entrySet()) {
                if (entry.getValue().chain[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * The stream is ignored, whereas the device keystore throws when given a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private AlgorithmParameterSpec keySpec;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only the alias, algorithm parameters, key size and certificate fields are read.
            // Purposes, paddings, digests and user-authentication settings are ignored, so the
            // key's later use is not restricted as it is on a device.
            int keySize;
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                keySpec = spec.getAlgorithmParameterSpec();
                keySize = spec.getKeySize();
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                notBefore = spec.getCertificateNotBefore();
                notAfter = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                keySpec = spec.getAlgorithmParameterSpec();
                keySize = spec.getKeySize();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                notBefore = spec.getStartDate();
                notAfter = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("unsupported spec " + params);
            }
            if (keySpec == null && algorithm.equals("RSA")) {
                keySpec = new RSAKeyGenParameterSpec(keySize > 0 ? keySize : 2048, RSAKeyGenParameterSpec.F4);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (keySpec != null) {
                    generator.initialize(keySpec);
                }
                KeyPair pair = generator.generateKeyPair();
                STORE.put(alias, new Entry(pair.getPrivate(), new Certificate[] {selfSigned(pair)}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key pair generation failed", e);
            }
        }

        private Certificate selfSigned(KeyPair pair) throws Exception {
            boolean rsa = algorithm.equals("RSA");
            AlgorithmIdentifier signatureAlgorithm = rsa
                    ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
                    : new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            X500Name name = new X500Name(subject.getName());
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(serial));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(notBefore));
            tbs.setEndDate(new Time(notAfter));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            tbs.setSignature(signatureAlgorithm);
            TBSCertificate certificate = tbs.generateTBSCertificate();

            Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
            signature.initSign(pair.getPrivate());
            signature.update(certificate.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector parts = new ASN1EncodableVector();
            parts.add(certificate);
            parts.add(signatureAlgorithm);
            parts.add(new DERBitString(signature.sign()));
            byte[] der = new DERSequence(parts).getEncoded(ASN1Encoding.DER);
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
    }
}
