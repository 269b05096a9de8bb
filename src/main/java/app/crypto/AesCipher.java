package app.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher
 */
public class AesCipher {

    private SecretKey secretKey; //aes key
    private byte[] iv = new byte[16];
    private Cipher cipher;
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    /**
     * Initialize the class with a random IV.
     ***/
    public AesCipher(){

        SecureRandom random = new SecureRandom(); // source of randomness
        random.nextBytes(this.iv); // generate the iv value

    }

    /**
     * Method used to generate a new secret key and a new IV. Replaces previous key if one
     * is already set.
     *
     * @return new secret key in byte[] format
     */
    public byte[] generateKey() {

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");  // create an instance of the key generator using the AES algorithm
            keyGenerator.init(128);     // set the key size to 128 bits
            secretKey = keyGenerator.generateKey(); // generate the key

            this.iv = new byte[16]; // creating a new byte array of 16 bytes to hold the randomly generated iv value

            SecureRandom random = new SecureRandom(); // generates the a secure random value
            random.nextBytes(this.iv); // generates a random value for the iv

            return secretKey.getEncoded();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //Method for the decryption of data
    public byte[] decrypt(byte[] encryptedData) {
        try {
            synchronized (this) { // keeps the shared cipher from being used by several threads at once
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec); // sets the cipher to decrypt mode with the key and iv
                return cipher.doFinal(encryptedData); // returns the decrypted data
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //Method for the encryption of data
    public byte[] encrypt(byte[] dataToEncrypt) {
        try {
            synchronized (this) { // keeps the shared cipher from being used by several threads at once
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec); // sets the cipher to encrypt mode with the key and iv
                return cipher.doFinal(dataToEncrypt); // returns the ciphertext
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*** getters and setters ***/
    public byte[] getIv() {
        return iv;
    }
    public SecretKey getSecretKey() {
        return secretKey;
    }
    public void setIv(byte[] iv) {
        this.iv = iv;
    }
    public void setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    //initialised the cipher
    public void initCipher() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // define the cipher algorithm
            keySpec = new SecretKeySpec(secretKey.getEncoded(), "AES"); // Reinitialize the key specification using the new or old key and iv values.
            ivSpec = new IvParameterSpec(iv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
