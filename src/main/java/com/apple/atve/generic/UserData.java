package com.apple.atve.generic;

import android.content.Context;

import androidx.core.content.ContextCompat;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserData class handles tokens and restrictions.
 * It stores tokens securely on internal storage.
 * When object of this class is created, it loads the user data tokens.
 */
public class UserData {

    /**
     * UserDataRestrictions stores Restrictions enabled flag and values.
     */
    public static class UserDataRestrictions {

        /**
         * Restrictions Enable flag.
         */
        private boolean mEnabled;

        /**
         * This field is for movie ratings.
         */
        private int mMr;

        /**
         * This field is for TV Show ratings.
         */
        private int mTvr;

        /**
         * User Country code.
         */
        private String mCountryCode;
        //Getters

        /**
         * Indicates whether the restrictions are enabled or not.
         *
         * @return true if restrictions enabled else false
         */
        public boolean isEnabled() {
            return mEnabled;
        }

        /**
         * @return TV Show content rating threshold value.
         */
        public int getTvr() {
            return mTvr;
        }

        /**
         * @return Movie content rating threshold value.
         */
        public int getMr() {
            return mMr;
        }

        /**
         * @return user country code
         */
        public String getCountryCode() {
            return mCountryCode;
        }

    }

    /**
     * Indicates if we have the correct formatted user credentials stored at the correct place in the persistent storage.
     */
    private boolean mIsUserSignedIn = false;

    /**
     * Android application context
     */
    private Context mContext;

    /**
     * This path is under internal storage which can only be accessed by this application.
     * We store the keys in this directory for encryption.
     * Has trailing "/"
     */
    private String m_dataFolderName;

    /**
     * Represents storeFrontID token.
     */
    private String mStoreFrontID;

    /**
     * Represents directoryServiceID token.
     */
    private String mDirectoryServiceID;

    /**
     * Represents Pldfltcid token.
     */
    private String mPldfltcid;

    /**
     * Represents mz-at-ssl token.
     */
    private String mMzAtSsl;

    /**
     * Represents mz-at0 token.
     */
    private String mMzAt0;

    /**
     * Holds user agent token
     */
    private String mUserAgent;

    /**
     * Represents UserDataRestrictions object.
     */
    private UserDataRestrictions mRestrictions;

    /**
     * Last modified timestamp in milliseconds of actual file.
     */
    private long mLastModifiedInMSec = 0;

    /**
     * Filename for secure storage of the encryption key.
     */
    private final String m_keyFilename = "key.bin";

    /**
     * Filename for secure storage of user data.
     */
    private final String m_userDataFilename = "user_data.bin";

    /**
     * LunaRSA handles Private key file and decryption using 'private key'
     */
    private LunaRSA m_lunaRSA;

    /**
     * This is the main symmetric key which is used to encrypt and decrypt the user data file.
     * This key is loaded from the key file
     * and is decrypted by LunaRSA class.
     */
    private LunaAES m_lunaAes;

    /**
     * Class initialization. Load the user data for further use.
     *
     * @param context Android application context.
     */
    public UserData(Context context) {
        // Order matters here: loadKeyFromFile sets the IV and key on m_lunaAes before init(), and
        // migration runs before update() so migrated data is loaded right away. If the key cannot
        // be loaded, none of this runs, the token fields stay null rather than "", and the user
        // reads as signed out.
        mContext = context;
        m_lunaRSA = new LunaRSA(context);
        m_lunaAes = new LunaAES();
        m_dataFolderName = context.getFilesDir().getAbsolutePath() + "/";

        // Read encryption key from key file into m_lunaAes.
        SecretKey secretKey = loadKeyFromFile(m_keyFilename);
        if (secretKey == null) {
            Log.e("UserData", "Not able to load the key!");
        } else {
            // AES initialized
            m_lunaAes.init();
            // Move user data from legacy location
            migrateLegacyUserData();
            // Load user data from file
            update();
        }
    }

    /**
     * It indicates that we have the correct user credentials stored at the correct place in the appropriate storage.
     *
     * @return true if signed in else false.
     */
    public boolean isUserSignedIn() {
        return mIsUserSignedIn;
    }

    /**
     * Convert InputStream to byte[].
     *
     * @param inputStream opened stream of the file.
     * @return content of the stream.
     * @throws IOException when error handling stream/file.
     */
    private byte[] convertInputStreamToBytes(final FileInputStream inputStream) throws IOException {

        final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int readSize;
        byte[] scratchBuffer = new byte[1024];

        // Reads to end of stream in 1 KB chunks, so the whole file is held in memory.
        while ((readSize = inputStream.read(scratchBuffer)) != -1) {
            byteBuffer.write(scratchBuffer, 0, readSize);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Decrypt the given user data file and return the content in memory.
     * Note that this api will decrypt only if the secure storage has valid key to decrypt the given file.
     *
     * @param encryptedFile the user data file to be decrypted.
     *
     * @return decrypted content of the given user data file
     *         or null on failure.
     */
    public String decryptFile(File encryptedFile) {
        String result = null;
        try (FileInputStream inputStream = new FileInputStream(encryptedFile)) {
            // Convert InputStream to byte[] and
            // pass it to decrypt.
            byte[] userDataByteArray = convertInputStreamToBytes(inputStream);
            // An empty file returns null without attempting decryption. Callers treat that the
            // same as a decryption failure.
            if (userDataByteArray.length == 0) {
                Log.d("UserData", "User data not available.");
                return result;
            }
            byte[] decryptedBytes = m_lunaAes.decrypt(userDataByteArray);
            if (decryptedBytes != null) {
                result = new String(decryptedBytes);
            } else {
                Log.e("UserData", "Failed to decrypt user data.");
            }
        } catch (FileNotFoundException e) {
            // A missing file returns null silently. update() checks exists() first, so this case
            // is only a race or a direct caller.
            return result;
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Update the user data from actual file located in internal storage.
     * It also fills the variables which holds the tokens.
     * It shouldn't be called from main/ui thread as it does file I/O.
     *
     * If user data is successfully read from the user data file,
     * the internal variables corresponding to the data are updated accordingly.
     * Otherwise the internal variables are cleared to indicate "no user data".
     */
    public void update() {

        File encryptedFile = new File(mContext.getFilesDir(), m_userDataFilename);
        if (!encryptedFile.exists()) {
            clear();
            Log.e("UserData", "User data not available.");
            return;
        }

        // mLastModifiedInMSec starts at 0, so the first call with an existing file always
        // decrypts. Later calls decrypt again only when the file's timestamp changes, for example
        // after writeToFile renames a new file into place.
        if (encryptedFile.lastModified() != mLastModifiedInMSec) {
            String decryptedContent = decryptFile(encryptedFile);
            // Blank content is treated like a failed decryption, so any previously loaded tokens
            // are wiped.
            if (decryptedContent == null|| decryptedContent.trim().isEmpty()) {
                clear();
                Log.e("UserData", "Failed to load user data.");
            } else {
                // Malformed JSON leaves the previous tokens in place, and the timestamp below
                // still advances, so the same file is not parsed again.
                parseJsonString(decryptedContent);
                Log.d("UserData", "File was last modified at: " + mLastModifiedInMSec);
            }
        } else {
            Log.d("UserData", "Update not needed");
        }

        // This should set even if we had decryption failures.
        // Otherwise an update is attempted with every frame!
        mLastModifiedInMSec = encryptedFile.lastModified();
    }

    /**
     * Load 'key.bin' from secure location (keyFilename),
     * decrypt it's content using RSA private key,
     * convert decrypted content into byte[],
     * pass it to LunaAES.
     *
     * @param keyFilename contains Luna AES key.
     * @return SecretKey, secret key as AES instance object, or null on failure.
     */
    private SecretKey loadKeyFromFile(String keyFilename) {

        SecretKeySpec secretKey = null;

        // A missing key file gives FileNotFoundException and a null return without a stack trace.
        // Any other failure, including a key blob shorter than 16 bytes or exactly 16 bytes (empty
        // secret, which SecretKeySpec rejects), also returns null.
        try (FileInputStream fis = mContext.openFileInput(keyFilename)) {
            byte[] contentEnc = convertInputStreamToBytes(fis);
            byte[] keyBytes = m_lunaRSA.decrypt(contentEnc);
            if (keyBytes == null) {
                Log.e("Userdata", "Unable to decrypt key ");
                return secretKey;
            }
            // Byte array contains IV in the first 16 bytes,
            // Remaining part of the byte array is the secret.
            // Separate them:
            byte[] iv = new byte[16];
            System.arraycopy(keyBytes, 0, iv, 0, iv.length);

            byte[] secretKeyBytes = new byte[keyBytes.length-iv.length];
            System.arraycopy(keyBytes, iv.length, secretKeyBytes, 0, secretKeyBytes.length);

            secretKey = new SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.length, "AES");

            m_lunaAes.setIV(iv);
            m_lunaAes.setSecretKey(secretKey);

        } catch (FileNotFoundException e) {

        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
            secretKey = null;
        }

        return secretKey;
    }

    /**
     * Write the given data to the new given file by encrypting the given data. The new file will then be renamed to given old file name.
     *
     * @param oldFileName old file name to rename to.
     * @param newFileName new file to update.
     * @param decryptedData data to be encrypted and written to the new file.
     *
     * @return true for success.
     */
    private boolean writeToFile(String oldFileName, String newFileName, byte[] decryptedData) {
        FileOutputStream outputStream = null;
        try {
            // The encrypted data goes to a temporary name first. The real file is replaced only
            // after the new content is synced to disk, so a failure partway leaves the old file
            // intact.
            outputStream = mContext.openFileOutput(newFileName, Context.MODE_PRIVATE);

            // Encrypt the data
            byte[] base64Data = m_lunaAes.encrypt(decryptedData);

            // Write the encrypted data
            outputStream.write(base64Data);
            outputStream.flush();

            // Sync content to disk and close stream
            outputStream.getFD().sync();
            outputStream.close();

            {
                // openFileOutput writes into getFilesDir(), which is the folder m_dataFolderName
                // points to, so these paths name the files just written.
                File tmpFile = new File(m_dataFolderName + newFileName);
                File realFile = new File(m_dataFolderName + oldFileName);

                // This delete works on linux even if realFile is already open.
                if (realFile.exists() && !realFile.delete()) {
                    Log.e("UserData", "Error deleting secure storage file before updating.");
                }
                if (!tmpFile.renameTo(realFile)) {
                    Log.e("UserData", "Error renaming temp file to secure storage.");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream may already be closed above. Closing a FileOutputStream a second time has
            // no effect.
            try {
                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Parse the user data token into actual token.
     *
     * @param userDataString User data tokens string in json format.
     */
    private void parseJsonString(String userDataString) {
        try {
            // Parse the json to extract the tokens.
            JSONObject json = new JSONObject(userDataString);

            // optString with a "" default means absent keys read as "", never null.
            mStoreFrontID = json.optString("storeFrontID", "");
            mDirectoryServiceID = json.optString("directoryServiceID", "");
            mPldfltcid = json.optString("pldfltcid", "");
            mMzAtSsl = json.optString("mz_at_ssl", "");
            mMzAt0 = json.optString("mz_at0", "");

            // Check if user is signed in
            if (mMzAtSsl.equals("") || mPldfltcid.equals("")) {
                mIsUserSignedIn = false;
                Log.d("UserData", "User is not signed in");
            } else {
                mIsUserSignedIn = true;
                Log.d("UserData", "User is signed in");
            }

            mUserAgent = json.optString("userAgent", "");
            if (mUserAgent.equals("")) {
                Log.d("UserData", "User Agent is missing");
            }

            // Without a "restrictions" object the earlier restrictions are dropped.
            if (json.optJSONObject("restrictions") != null) {
                mRestrictions = new UserDataRestrictions();

                mRestrictions.mEnabled = json.getJSONObject("restrictions").optBoolean("enabled", false);
                mRestrictions.mCountryCode = json.getJSONObject("restrictions").optString("countryCode", "");
                mRestrictions.mTvr = json.getJSONObject("restrictions").optInt("tvr", 0);
                mRestrictions.mMr = json.getJSONObject("restrictions").optInt("mr", 0);

                Log.d("UserData", "Restrictions enabled:" + mRestrictions.mEnabled);
            } else {
                mRestrictions = null;
                Log.d("UserData", "Restrictions disabled");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return Store front ID token.
     */
    public String getStoreFrontID() {
        return mStoreFrontID;
    }

    /**
     * @return Directory Service ID token.
     */
    public String getDirectoryServiceID() {
        return mDirectoryServiceID;
    }

    /**
     * @return Pldfltcid token
     */
    public String getPldfltcid() {
        return mPldfltcid;
    }

    /**
     * @return mz-at-ssl token.
     */
    public String getMzAtSsl() {
        return mMzAtSsl;
    }

    /**
     * @return mz-at0 token.
     */
    public String getMzAt0() {
        return mMzAt0;
    }

    /**
     * @return user agent token
     */
    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * @return {@link UserDataRestrictions} object
     */
    public UserDataRestrictions getRestrictions() {
        return mRestrictions;
    }

    /**
     * This clears all the user data tokens.
     */
    private void clear() {
        mStoreFrontID = "";
        mDirectoryServiceID = "";
        mPldfltcid = "";
        mMzAtSsl = "";
        mMzAt0 = "";
        // After clear(), getRestrictions() returns null, so callers must check for null.
        mRestrictions = null;
        mIsUserSignedIn = false;
        mUserAgent = "";
    }

    // Decodes a hex string into bytes, one byte for each two hex digits.
    private byte[] decodeUsingBigInteger(String hexString) {
        // The hex is parsed as a positive number, so toByteArray may prepend a 0x00 sign byte or
        // lack the input's leading zero bytes. For example, "ff" gives {0x00, 0xFF} and "000f"
        // gives {0x0F}.
        byte[] byteArray = new BigInteger(hexString, 16)
                .toByteArray();

        // The bytes are right-aligned in the input's length, so "ff" yields {0xFF} and "000f"
        // yields {0x00, 0x0F}. An empty or non-hex string throws NumberFormatException.
        int length = (hexString.length() + 1) / 2;
        if (byteArray.length != length) {
            byte[] output = new byte[length];
            int count = Math.min(byteArray.length, length);
            System.arraycopy(
                    byteArray, byteArray.length - count, output,
                    length - count, count
                              );
            return output;
        }
        return byteArray;
    }

    /**
     * Read legacy user data token from internal storage.
     *
     * @param fileNameFull filename to read user data token from.
     *
     * @return user data in json format
     */
    private String decryptLegacyFile (File fileNameFull) {
        String result = "";
        try {
            if (fileNameFull.exists()) {
                Log.d("UserData", "Legacy file exists");
                try {
                    Log.d("UserData", "Creating BufferedReader");
                    BufferedReader br = new BufferedReader(new FileReader(fileNameFull.getAbsolutePath()));
                    // Only the first line is read. An empty file makes readText null, the
                    // resulting exception is caught by the inner catch, and "" is returned.
                    String readText = br.readLine();
                    br.close();
                    result = decryptLegacyData(readText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("UserData", "Legacy file not found");
            }
        } catch (Exception e) {
            System.out.println("Error while decrypting legacy file: " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decrypt legacy user data token.
     *
     * @param userDataEncryptedBase64 user data token encrypted, hex encoded with the IV in the first 32 characters
     *
     * @return decrypted user data in json format
     */
    private String decryptLegacyData(String userDataEncryptedBase64) {
        String result = null;
        try {
            byte[] keyBytes = "LEGACY_USER_DATA_KEY_PLACEHOLDER".getBytes("UTF-8");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            // The first 32 hex characters hold the 16-byte IV, and the rest is ciphertext. Input
            // shorter than 32 characters throws, which is caught here, and null is returned.
            byte[] iv = decodeUsingBigInteger(userDataEncryptedBase64.substring(0, 32));
            byte[] encryptedData = decodeUsingBigInteger(userDataEncryptedBase64.substring(32));
            LunaAES lunaAes = new LunaAES();
            lunaAes.setIV(iv);
            lunaAes.setSecretKey(keySpec);
            lunaAes.init();
            byte[] decrypted = lunaAes.decrypt(encryptedData);
            result = new String(decrypted, "UTF-8");
        } catch (Exception e) {
            Log.d("UserData", "Error while decrypting legacy user data: " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * If we find a legacy user data file,
     * read it into memory.
     * First decrypt, then encrypt it keeping the old filename,
     * then move the newly encrypted file from tmp to the old filename.
     * Finally delete the legacy file.
     */
    private void migrateLegacyUserData() {
        String userDataLegacyFN = "user_data.json";
        File oldFullFn = new File(ContextCompat.getDataDir(mContext), userDataLegacyFN);

        if (!oldFullFn.exists()) {
            Log.d("UserData", "Legacy user data file doesn't exist.");
            // Not being able to find the file is not a failure.
            return;
        }

        String legacyDataDecrypted = decryptLegacyFile(oldFullFn);

        // Write to new file. Without data to write, or when writing fails, the legacy file stays.
        if ((null == legacyDataDecrypted) || legacyDataDecrypted.trim().isEmpty()
                || !writeToFile(m_userDataFilename, "tmp_" + m_userDataFilename,
                        legacyDataDecrypted.getBytes())) {
            Log.e("UserData", "Failed to migrate legacy user data.");
            return;
        }

        // Delete legacy file
        if (!oldFullFn.delete()) {
            Log.e("UserData", "Failed to delete legacy user data.");
        }

        Log.d("UserData", "Migrated legacy user data.");
    }
}
