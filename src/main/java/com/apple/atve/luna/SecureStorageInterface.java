package com.apple.atve.luna;

/**
 * Instances are passed to Native.registerSecureStorage; the engine calls these by name.
 */
public interface SecureStorageInterface {
    void clear();
    boolean deleteFile(String targetFileName);
    boolean exist(String key);
    String get(String key);
    void initialize();
    void remove(String key);
    void set(String key, String value);
    boolean storeFile(String targetFilename, byte[] dataToWrite);
    void writeKeyToFile(String keyFilename);
}
