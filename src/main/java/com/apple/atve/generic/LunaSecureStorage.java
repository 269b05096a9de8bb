package com.apple.atve.generic;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Keep;

import app.crypto.AesCipher;
import app.crypto.LunaRsaCipher;
import logging.Logger;

import com.apple.atve.luna.SecureStorageInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.util.HashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps string key-value pairs in an in-memory map and persists the whole map AES-encrypted in
 * storage.bin. The AES IV and key are stored RSA-encrypted in key.bin. Every public method except
 * the constructor throws if called on the main thread.
 */
@Keep
public class LunaSecureStorage implements SecureStorageInterface {

    public static final String TAG = "LunaSecureStorage";
    private final Context m_context;
    private String m_dataFolderName;
    private HashMap<String, String> m_LocalStorage;
    private AesCipher m_lunaAes;
    private LunaRsaCipher m_lunaRSA;
    private final String m_ssFilename = "storage.bin";
    private final String m_tempFilename = "tempStorage.bin";
    private final String m_keyFilename = "key.bin";

    /**
     * Instantiates a new Luna secure storage.
     *
     * @param context the context
     */
    public LunaSecureStorage(Context context) {
        m_context = context;
        // initialize throws on the main thread, so this object must also be constructed off the
        // main thread.
        initialize();
    }

    /**
     * Reads a secure data file into memory
     *
     * @param fileInputStream the file input stream
     * @return the byte [ ]
     * @throws IOException the io exception
     */
    private byte[] convertInputStreamToBytes(FileInputStream fileInputStream) throws IOException {
        // Reads in 1024-byte chunks until end of stream, so the whole file ends up in memory.
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        while ((len = fileInputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Deletes all secure data files
     */
    private void deleteSecureStorageFiles() {
        Logger.debug(TAG, "Storage files deleted.  All data will be lost.");
        try {
            // The delete results are ignored, so a file that survives is not reported.
            new File(m_dataFolderName + m_ssFilename).delete();
        } catch (Exception e) {
            // intentionally empty
        }
        try {
            new File(m_dataFolderName + m_tempFilename).delete();
        } catch (Exception e) {
            // intentionally empty
        }
        try {
            new File(m_dataFolderName + m_keyFilename).delete();
        } catch (Exception e) {
            // intentionally empty
        }
    }

    /**
     * Is the current thread running on the main thread
     *
     * @return true if the current thread is running the main thread, false if not
     */
    private boolean isRunningOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Decrypts and loads the secure key value pairs into memory.
     *
     * @return the boolean  true if successfully read, false otherwise
     */
    private Boolean readLocalStorageFromFile() {
        boolean bReturn = false;
        try {
            // openFileInput and m_dataFolderName both resolve to getFilesDir, so this reads the
            // same file that writeToFile renames into place.
            FileInputStream fileInputStream = m_context.openFileInput(m_ssFilename);
            try {
                Logger.debug(TAG, "Reading from local storage file");

                byte[] bytes = convertInputStreamToBytes(fileInputStream);
                byte[] decryptedBytes = m_lunaAes.decrypt(bytes);

                ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // Replaces the whole map. On any failure the empty map created in initialize
                // stays, and the method returns false. A missing file on first launch is expected.
                m_LocalStorage = (HashMap<String, String>) ois.readObject();
                ois.close();

                // The finally block closes the stream again, which does nothing on an already
                // closed stream.
                fileInputStream.close();
                bReturn = true;
            } finally {
                fileInputStream.close();
            }
        } catch (Exception ex) {
            Logger.exception(TAG,"Exception received while reading from Storage. If this is during first time launch it is ok", ex);
        }
        return bReturn;
    }

    /**
     * Encrypts and writes the secure key value pairs to a file.
     */
    private void writeLocalStorageToFile() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // Every set, remove and clear serializes and rewrites the entire map, so the cost
            // grows with the number of entries.
            oos.writeObject(m_LocalStorage);
            oos.close();

            byte[] dataToWrite = baos.toByteArray();

            // The boolean result is ignored. A failed write leaves memory and disk out of step,
            // with only writeToFile's log to show it.
            writeToFile(m_ssFilename, m_tempFilename, dataToWrite);

            Logger.debug(TAG, "Wrote " + m_LocalStorage.size() + " items to disk");

        } catch (Exception e) {
            Logger.error(TAG, "Exception while Writing to File from LocalStorage ");
        }
    }

    /**
     * Writes the encrypted data array to the data file specified.  Uses a two phase commit
     * by writing the contents to a temp file and then renaming it.
     *
     * @param targetFilename the target filename for the output
     * @param tempFilename   the temp filename to write before the two phase commit
     * @param dataToWrite    the encrypted data to write to the files
     * @return the boolean true if no error, false otherwise
     */
    private boolean writeToFile(String targetFilename, String tempFilename, byte[] dataToWrite) {
        boolean bReturn = true;
        try {
            FileOutputStream fileOutputStream = m_context.openFileOutput(tempFilename, Context.MODE_PRIVATE);
            try {
                // Encryption happens here with m_lunaAes, so callers pass plain bytes.
                byte[] encryptedBytes = m_lunaAes.encrypt(dataToWrite);
                fileOutputStream.write(encryptedBytes);
                fileOutputStream.flush();
                //noinspection TryFinallyCanBeTryWithResources
                FileDescriptor fileDescriptor = fileOutputStream.getFD();
                // Syncing before the rename forces the data to storage, so a crash after the
                // rename does not leave a truncated target file.
                fileDescriptor.sync();
                // Closed before the rename. The close in finally is then a no-op.
                fileOutputStream.close();

                // rename the tmp file to the actual file so if the app closes we are good
                File src = new File(m_dataFolderName + tempFilename);
                File dst = new File(m_dataFolderName + targetFilename);
                // If the old file cannot be deleted, the rename is still attempted.
                if (dst.exists() && !dst.delete()) {
                    Logger.error(TAG, "Error deleting secure storage file before updating.");
                }
                // On failure the temp file is left behind and false is returned.
                if (!src.renameTo(dst)) {
                    Logger.error(TAG, "Error renaming temp file to secure storage.");
                    bReturn = false;
                }
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception ex) {
            Logger.exception(TAG,"Exception received while writing to File System", ex);
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * In-memory HashMap's clear
     */
    @Override
    public void clear() {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.clear called on main thread");
        }
        // Storage is emptied by writing an empty map, not by deleting storage.bin.
        m_LocalStorage.clear();
        writeLocalStorageToFile();
    }

    /**
     * Deletes a file from the data folder.
     *
     * @param targetFileName the file name
     * @return false if the file exists and could not be deleted, true otherwise
     */
    @Override
    public boolean deleteFile(String targetFileName) {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.deleteFile called on main thread");
        }
        File file = new File(m_dataFolderName + targetFileName);
        // Returns true when the file does not exist.
        if (file.exists() && !file.delete()) {
            Logger.error(TAG, "Error deleting file.");
            return false;
        }
        return true;
    }

    /**
     * In-memory HashMap's test for key existence
     *
     * @param key the key
     */
    @Override
    public boolean exist(String key) {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.exist called on main thread");
        }
        // Answered from memory only; disk is not re-read.
        return m_LocalStorage.containsKey(key);
    }

    /**
     * In-memory HashMap's getter
     *
     * @param key the key
     */
    @Override
    public String get(String key) {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.get called on main thread");
        }
        return (m_LocalStorage.get(key));
    }

    /**
     * Initializes the Secure data wrapper.
     */
    @Override
    public void initialize() {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.initialize called on main thread");
        }
        // Starting from a fresh map means a failed load leaves storage empty rather than null.
        m_LocalStorage = new HashMap<>();
        m_lunaRSA = LunaRsaCipher.getInstance(m_context);
        // The trailing slash lets file names be appended directly.
        m_dataFolderName = m_context.getFilesDir().getAbsolutePath() + "/";
        // need to clear access to old data if a new RSA key was created
        if (m_lunaRSA.isKeyCreated()) {
            Logger.debug(TAG, "Created new RSA key.  Removing files as they can no longer be decrypted");
            deleteSecureStorageFiles();
        }
        // Must exist before loadKeyFromFile, which sets the IV and key on it.
        m_lunaAes = new AesCipher();
        SecretKey aesKey = loadKeyFromFile(m_keyFilename);
        if (aesKey == null) {
            Logger.debug(TAG, m_keyFilename + " not found!");
            // no key, generate a new one
            m_lunaAes.generateKey();
            // If this write fails, it is only logged. The next launch then finds no key and cannot
            // read data written with this one.
            writeKeyToFile(m_keyFilename);
        } else {
            Logger.debug(TAG, "AES Key loaded from file");
        }
        // Runs after the IV and key are set, whether they were loaded or generated.
        m_lunaAes.initCipher();

        // The result is ignored; a failed read just leaves the map empty.
        readLocalStorageFromFile();
    }

    /**
     * Loads a SecretKey from a data file
     *
     * @param keyFilename the filename of the data file the key is read from
     * @return the SecretKey read from the file, or null on failure
     */
    public SecretKey loadKeyFromFile(String keyFilename) {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.loadKeyFromFile called on main thread");
        }
        SecretKey secretKey = null;
        try {
            FileInputStream fileInputStream = m_context.openFileInput(keyFilename);
            try {
                byte[] bytes = convertInputStreamToBytes(fileInputStream);
                byte[] decryptedBytes = m_lunaRSA.decrypt(bytes);
                // A null result makes initialize generate and write a new key. Any existing
                // storage.bin then fails to decrypt.
                if (decryptedBytes == null) {
                    Logger.debug(TAG, "Unable to decrypt key " + keyFilename);
                    return null;
                }

                // Layout is a 16-byte IV followed by the key. For example, 48 decrypted bytes give
                // a 16-byte IV and a 32-byte key. Fewer than 16 bytes makes a negative array size,
                // which is caught and returns null.
                byte[] iv = new byte[16];
                byte[] decryptedFinalBytes = new byte[decryptedBytes.length - iv.length];

                System.arraycopy(decryptedBytes, 0, iv, 0, iv.length);
                System.arraycopy(decryptedBytes, iv.length, decryptedFinalBytes, 0, decryptedFinalBytes.length);

                secretKey = new SecretKeySpec(decryptedFinalBytes, 0, decryptedFinalBytes.length, "AES");
                // Side effect: configures m_lunaAes in addition to returning the key.
                m_lunaAes.setIv(iv);
                m_lunaAes.setSecretKey(secretKey);
            } finally {
                fileInputStream.close();
            }
        } catch (Exception ex) {
            // A missing key.bin on a fresh install lands here as FileNotFoundException.
            Logger.exception(TAG,"Exception received. This is ok on a launch after a fresh install ", ex);
            return null;
        }
        return secretKey;
    }

    /**
     * In-memory HashMap's remover
     *
     * @param key the key
     */
    @Override
    public void remove(String key) {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.remove called on main thread");
        }
        // Rewrites the file even when the key was absent.
        m_LocalStorage.remove(key);
        writeLocalStorageToFile();
    }

    /**
     * Stores a key value pair and writes the storage to disk.
     *
     * @param key   the key
     * @param value the value
     */
    @Override
    public void set(String key,String value) {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.set called on main thread");
        }
        m_LocalStorage.put(key,value);
        writeLocalStorageToFile();
    }

    /**
     * Stores data in an encrypted data file
     *
     * @param targetFilename the target filename
     * @param dataToWrite    the data to write
     * @return returns true if no error, false otherwise
     */
    @Override
    public boolean storeFile(String targetFilename, byte[] dataToWrite) {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.storeFile called on main thread");
        }
        // openFileOutput rejects names containing a path separator. That exception is caught in
        // writeToFile, which then returns false.
        String tempFilename = "tmp_" + targetFilename;
        return writeToFile(targetFilename, tempFilename, dataToWrite);
    }

    /**
     * Writes the AES iv and key, encrypted with RSA, to a file.
     *
     * @param keyFilename the key filename
     */
    @Override
    public void writeKeyToFile(String keyFilename) {
        if (isRunningOnMainThread()) {
            throw new RuntimeException("LunaSecureStorage.writeKeyToFile called on main thread");
        }
        try {
            FileOutputStream fileOutputStream = m_context.openFileOutput(keyFilename, Context.MODE_PRIVATE);
            try {
                byte[] iv = m_lunaAes.getIv();
                Key key = m_lunaAes.getSecretKey();
                // Must match the 16-byte IV split in loadKeyFromFile, so getIv has to return 16
                // bytes.
                byte[] bytesToEncrypt = new byte[iv.length + key.getEncoded().length];
                System.arraycopy(iv, 0, bytesToEncrypt, 0, iv.length);
                System.arraycopy(key.getEncoded(), 0, bytesToEncrypt, iv.length, key.getEncoded().length);

                byte[] encryptedBytes = m_lunaRSA.encrypt(bytesToEncrypt);
                // Written in place without the temp-and-rename step used for storage.bin.
                fileOutputStream.write(encryptedBytes);
                fileOutputStream.flush();
                //noinspection TryFinallyCanBeTryWithResources
                FileDescriptor fd = fileOutputStream.getFD();
                fd.sync();
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception ex) {
            // Failure is only logged; the caller is not told.
            Logger.exception(TAG,"Exception received  while writing to filesystem ", ex);
        }
    }

}
