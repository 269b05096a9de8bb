/*
 * Exercises the installer that unpacks the bundled app into one of several candidate directories
 * and records the APK's last-update time as the installed version. Each test collects the states
 * the installer reports and waits for a terminal one. A later install in the same directory then
 * either finds no update or extracts again when the install is incomplete.
 */
package app.luna;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import support.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared across installs within one test, so it must be cleared before a second install;
     * otherwise the earlier terminal state would end the wait at once.
     */
    private final List<AppInstaller.State> states = new ArrayList<>();

    /**
     * Sets the listener after construction and polls until STATE_APP_UPDATED,
     * STATE_NO_UPDATE_FOUND or STATE_ERROR appears, then returns the installer.
     */
    private AppInstaller install(File... dirs) {
        AppInstaller installer = new AppInstaller(context, dirs);
        installer.setListener(state -> states.add(state.state));
        Waiting.until(() -> states.contains(AppInstaller.State.STATE_APP_UPDATED)
                || states.contains(AppInstaller.State.STATE_NO_UPDATE_FOUND)
                || states.contains(AppInstaller.State.STATE_ERROR));
        return installer;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String apkVersion() throws Exception {
        // The version string is the package's lastUpdateTime in milliseconds, the same text
        // expected in version.txt.
        return Long.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
    }

    @Test
    public void firstRunExtractsTheBundledAppThenTheSameVersionFindsNoUpdate() throws Exception {
        File dir = context.getFilesDir();
        AppInstaller first = install(dir);

        assertTrue(states.contains(AppInstaller.State.STATE_APP_UPDATED));
        assertTrue(new File(dir, "app/main.js").isFile());
        assertTrue(new File(dir, "app/lib/app.js").isFile());
        assertEquals(apkVersion(), read(new File(dir, "version.txt")));
        assertEquals(apkVersion(), first.getInstalledVersion());
        assertEquals(dir.getCanonicalPath(), first.getInstallRoot());

        states.clear();
        AppInstaller second = install(dir);
        assertEquals(List.of(AppInstaller.State.STATE_NO_UPDATE_FOUND), states);
        assertEquals(apkVersion(), second.getInstalledVersion());
    }

    @Test
    public void aDirectoryWhoseSettingsForceLoadingWinsOverTheFirst() throws Exception {
        File first = new File(context.getCacheDir(), "first");
        File forced = new File(context.getCacheDir(), "forced");
        assertTrue(first.mkdirs() && forced.mkdirs());
        // A settings.json with settings.forceload true makes this later directory the install root
        // over the first one, and the first gets no app directory.
        try (FileOutputStream out = new FileOutputStream(new File(forced, "settings.json"))) {
            out.write("{\"settings\":{\"forceload\":true}}".getBytes(StandardCharsets.UTF_8));
        }

        AppInstaller installer = install(first, forced);

        assertEquals(forced.getCanonicalPath(), installer.getInstallRoot());
        assertTrue(new File(forced, "app/main.js").isFile());
        assertFalse(new File(first, "app").exists());
    }

    @Test
    public void anInstallWithoutMainJsCountsAsMissingAndIsExtractedAgain() throws Exception {
        File dir = context.getFilesDir();
        install(dir);
        // With main.js gone, a matching version.txt is not enough: the install counts as missing
        // and is extracted again.
        assertTrue(new File(dir, "app/main.js").delete());

        states.clear();
        AppInstaller again = install(dir);

        assertTrue(states.contains(AppInstaller.State.STATE_APP_UPDATED));
        assertTrue(new File(dir, "app/main.js").isFile());
        assertEquals(apkVersion(), again.getInstalledVersion());
    }
}
