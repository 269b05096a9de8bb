/*
 * Checks LunaSecureStorage: values written by one instance are read back by a new one, storage.bin
 * in the files directory never holds the plain value, files are written and deleted by name, and
 * building it on the main thread throws. That last rule is why each other instance is created
 * inside Host.onOtherThread.
 */
package com.apple.atve.generic;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import host.Device;
import support.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LunaSecureStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void valuesAreKeptEncryptedAcrossInstances() {
        Host.onOtherThread(() -> {
            LunaSecureStorage storage = new LunaSecureStorage(context);
            storage.set("token", "secret-value");
            storage.set("user", "alice");
            // Removing one key before reopening shows exist reporting false for it while the other
            // key stays readable.
            storage.remove("user");

            // Each reopen follows Host.restartCipher; reading the value back afterwards shows it
            // survives that restart.
            Host.restartCipher();
            LunaSecureStorage reopened = new LunaSecureStorage(context);
            assertEquals("secret-value", reopened.get("token"));
            assertTrue(reopened.exist("token"));
            assertFalse(reopened.exist("user"));

            reopened.clear();
            Host.restartCipher();
            assertNull(new LunaSecureStorage(context).get("token"));
        });
        File stored = new File(context.getFilesDir(), "storage.bin");
        assertTrue(stored.isFile());
    }

    @Test
    public void theStoredFileIsNotPlainText() throws Exception {
        Host.onOtherThread(() -> new LunaSecureStorage(context).set("token", "secret-value"));
        // ISO-8859-1 maps every byte to one char, so any file content decodes and a plain copy of
        // the value would appear as that substring.
        String raw = new String(Files.readAllBytes(new File(context.getFilesDir(), "storage.bin").toPath()), "ISO-8859-1");
        assertFalse(raw.contains("secret-value"));
    }

    @Test
    public void filesAreStoredAndDeleted() {
        Host.onOtherThread(() -> {
            LunaSecureStorage storage = new LunaSecureStorage(context);
            assertTrue(storage.storeFile("blob.bin", new byte[] {1, 2, 3}));
            assertTrue(new File(context.getFilesDir(), "blob.bin").isFile());
            assertTrue(storage.deleteFile("blob.bin"));
            assertFalse(new File(context.getFilesDir(), "blob.bin").exists());
            // Deleting a file that was never there still returns true.
            assertTrue(storage.deleteFile("never-there.bin"));
        });
    }

    @Test
    public void theMainThreadIsRefused() {
        // Built on the main test thread, the constructor throws RuntimeException.
        assertThrows(RuntimeException.class, () -> new LunaSecureStorage(context));
    }
}
