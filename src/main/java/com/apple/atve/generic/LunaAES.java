/*
 * Wraps one AES/CBC/PKCS5Padding cipher with a key and a 16-byte IV held per instance. The key
 * comes from createKey or setSecretKey, and the IV from the constructor, createKey or setIV. init
 * then fixes both into the cipher specs, and encrypt and decrypt reuse those specs on every call.
 * Without init first, encrypt and decrypt hit a null cipher and return null.
 */
package com.apple.atve.generic;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LunaAES {

  static String s_testPlainText = "This is a plain text which need to be encrypted by Java AES 256 Algorithm in CBC Mode";

  /**
   * Random from the constructor until createKey or setIV replaces it.
   */
  private byte[] m_iv = new byte[16];
  private SecretKey m_secretKey;
  private Cipher cipher;
  private IvParameterSpec ivSpec;
  private SecretKeySpec keySpec;

  public LunaAES() {
    SecureRandom random = new SecureRandom();
    random.nextBytes(m_iv);
  }

  /**
   * Needs a key set beforehand: with m_secretKey null the exception is printed and the cipher
   * stays unset. A key or IV changed later takes effect only after another init.
   */
  public void init() {
    try {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      keySpec = new SecretKeySpec(m_secretKey.getEncoded(), "AES");
      ivSpec = new IvParameterSpec(m_iv);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public SecretKey getSecretKey() {
    return m_secretKey;
  }

  public void setSecretKey(SecretKey key) {
    m_secretKey = key;
  }

  /**
   * Returns the stored array itself, so changes the caller makes alter the IV used at the next
   * init.
   */
  public byte[] getIV() {
    return m_iv;
  }

  public void setIV(byte[] iv) {
    m_iv = iv;
  }

  /**
   * Makes a 128-bit key and a fresh random IV and returns the 16 key bytes, or null if generation
   * fails.
   */
  public byte[] createKey() {

    try {
      // Generate the secret AES session key
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      keyGenerator.init(128);
      m_secretKey = keyGenerator.generateKey();
      m_iv = new byte[16];
      // Assuming 16 bytes length as java AES 128 supports CBC with 16 bytes block size
      SecureRandom random = new SecureRandom();
      random.nextBytes(m_iv);
      return m_secretKey.getEncoded();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public byte[] encrypt(byte[] input) {

    try {
      // todo allow simultaneous callers
      synchronized (this) {
        // Re-initialised on every call so that a decrypt between two encrypts cannot leave the
        // shared cipher in the wrong mode; the lock keeps two callers from interleaving init and
        // doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // PKCS5 padding always adds 1 to 16 bytes, so 20 input bytes give 32 and 16 give 32.
        return cipher.doFinal(input);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public byte[] decrypt(byte[] input) {
    try {
      synchronized (this) {
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(input);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Reads the stream to its end in 1024-byte chunks; the stream is not closed here.
   */
  private byte[] convertInputStreamToBytes(FileInputStream fin) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    int n;
    while((n = fin.read(chunk)) != -1) {
      bytes.write(chunk, 0, n);
    }
    return bytes.toByteArray();
  }
}
