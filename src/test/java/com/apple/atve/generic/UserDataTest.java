/*
 * Checks that UserData reads a legacy user_data.json and migrates it. The file is written as the
 * IV in hex followed by the AES-CBC ciphertext in hex, encrypted under a fixed key. The test
 * expects the store front and sign-in state to be recovered from the file and the file to be gone
 * afterwards.
 */
package com.apple.atve.generic;

import android.content.Context;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import host.Device;
import support.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    /**
     * BigInteger drops leading zero bytes, and the width pads them back. For the 16-byte IV 00 01
     * … 0f the format is %032x, giving 000102…0f instead of the 29 characters 102…f.
     */
    private static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    @Test
    public void legacyUserDataWhoseIvStartsWithAZeroByteIsMigrated() throws Exception {
        Device.setUp();
        Context context = RuntimeEnvironment.getApplication();
        // The storage is built on a separate thread and waited for; a failure there is rethrown
        // here.
        Host.onOtherThread(() -> new LunaSecureStorage(context));
        // The IV is bytes 0 to 15, so its first byte is zero, which is the case the test name
        // describes.
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = (byte) i;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("LEGACY_USER_DATA_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal("{\"storeFrontID\":\"143441-1,29\",\"mz_at_ssl\":\"token\",\"pldfltcid\":\"id\"}"
                .getBytes(StandardCharsets.UTF_8));
        File legacy = new File(ContextCompat.getDataDir(context), "user_data.json");
        // The text is 32 hex characters of IV followed directly by the ciphertext's hex, with no
        // separator.
        Files.write(legacy.toPath(), (hex(iv) + hex(encrypted)).getBytes(StandardCharsets.UTF_8));

        UserData userData = new UserData(context);

        assertEquals("143441-1,29", userData.getStoreFrontID());
        assertTrue(userData.isUserSignedIn());
        assertFalse(legacy.exists());
    }
}
