/*
 * Installs an app that ships inside the APK as the asset app.zip into a storage directory, and
 * reinstalls it whenever the APK's last-update time differs from the stamp saved beside the app.
 * The constructor picks the storage directory from the candidates and reads the stamp there. It
 * then either reports that nothing needs doing or starts a VersionCheckTask. That task clears the
 * old app/ folder, unzips the archive into it, and writes the new stamp to version.txt. The task's
 * progress and result come back on the main thread through onProgressUpdate and onTaskCompleted,
 * which update the one shared mLastStatus object and pass it to the single registered listener.
 */
package com.apple.atve.luna;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class AppInstaller {
    public static final String APP_INSTALLER_TAG = "AppInstaller";

    /**
     * Skips null or missing directories; for each existing one it deletes the stamp file and the
     * whole app subtree, so a later checkAppInfo on it reports no version.
     */
    public static void removeOldAppFolders(File[] aDirectories) {
        for ( File lDirectory : aDirectories ) {
            if ( lDirectory != null && lDirectory.exists() ) {
                delete(new File(lDirectory, "version.txt").getAbsolutePath());
                delete(new File(lDirectory, "app").getAbsolutePath());
            }
        }

    }

    /**
     * One instance, mLastStatus, is updated in place and handed to every listener call, so a
     * listener that keeps the reference sees later changes.
     */
    public class Status {
        public State state;
        public int progress;
    }

    /**
     * INVALID is only the value before the constructor decides; the task's final result sets
     * APP_UPDATED, NO_UPDATE_FOUND or ERROR.
     */
    public enum State {
        STATE_INVALID,
        STATE_CHECKING_VERSION,
        STATE_DELETING_PREVIOUS_APP,
        STATE_DOWNLOADING_APP,
        STATE_APP_UPDATED,
        STATE_NO_UPDATE_FOUND,
        STATE_ERROR,
    }

    public interface Listener {
        void onStatusChanged(final Status anUpdateStatus);
    }

    protected class VersionInfo {
        String version;
        String url;
    }

    protected class AppUpdateResult {
        public String error;
        /**
         * Only the error string is kept; the URL and version arguments are not stored.
         */
        AppUpdateResult(String anError, String aRemoteUrl, String aRemoteVersion ) {
            error = anError;
        }
    }

    /**
     * Filled by checkAppInfo: the parsed settings.json, the stamp text, and the forceload flag,
     * which stays false unless settings.forceload reads as true.
     */
    private class AppInfo {
        JSONObject                                                 jsonObject;
        String                                                     version;
        boolean                                                    forceload;
    }

    private String                                                     mStoragePath;
    private String                                                     mCheckVersionUrl = new String();
    /**
     * Set from TaskProgress.remoteVersion, which the task fills with the APK stamp;
     * onTaskCompleted copies it into mCurrentVersion after a successful install.
     */
    private String                                                     mnNewVersion = new String();
    private String                                                     mCurrentVersion;

    private AppInstaller.Listener                                      mListener = null;
    private AppInstaller.Status                                        mLastStatus = new AppInstaller.Status();

    /*!
     * \brief Create a new instance of Auto-updater
     */
    public AppInstaller( Context context, File[] directories )
    {
        mLastStatus.state = AppInstaller.State.STATE_INVALID;
        mLastStatus.progress = 0;

        mStoragePath = null;
        // The first existing directory becomes the storage path, but a later one whose settings
        // ask for forceload replaces it and ends the scan; e.g. with [A, B], where both exist and
        // only B forces, the path and version come from B.
        for ( File lDir : directories ) {
            if ( lDir != null && lDir.exists() ) {
                String storagePath = null;
                try {
                    // If this fails, storagePath stays null, so the storage path stays unset and a
                    // later directory can still claim it.
                    storagePath = lDir.getCanonicalPath();
                } catch (IOException e) {
                    Log.e(APP_INSTALLER_TAG, "Error Reading the canonical path of the file " + lDir.getName() + " " + e);
                }

                Log.d(APP_INSTALLER_TAG, "External Storage: " + storagePath);

                AppInfo appInfo = checkAppInfo(lDir);
                if (appInfo.version != null || appInfo.forceload) {
                    String forcedAppendix = appInfo.forceload ? "(forced)" : "";
                    Log.d(APP_INSTALLER_TAG, "Found app: '" + appInfo.version + "'" + forcedAppendix);
                }
                if (mStoragePath == null || appInfo.forceload) {
                    mStoragePath = storagePath;
                    mCurrentVersion = appInfo.version;
                }
                if (appInfo.forceload) {
                    break;
                }
            }
        }

        // Falls back to the first candidate even when it does not exist, so directories must be
        // non-empty with a non-null first element.
        if ( mStoragePath == null ) {
            try {
                mStoragePath = directories[0].getCanonicalPath();
            } catch (IOException e) {
                Log.e(APP_INSTALLER_TAG, "Error Reading the canonical path of the first directory " + directories[0].getName() + " " + e );
            }
        }

        String apkVersionName = "";
        try {
            // The stamp is the APK's lastUpdateTime in milliseconds, written in decimal, so every
            // install or update of the APK yields a new value and triggers a fresh extraction.
            apkVersionName = Long.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(APP_INSTALLER_TAG, "Error Reading APK Version " + e);
        }
        Log.d(APP_INSTALLER_TAG, "Apk app version: '" + apkVersionName);
        // mCurrentVersion is null when no usable stamp was found, and then equals is false, so
        // extraction runs; a match skips the task and reports NO_UPDATE_FOUND at 100%.
        if ( !apkVersionName.equals(mCurrentVersion) ) {
            // The installed app does not match this APK: extract the bundled one
            new VersionCheckTask(context, this, mStoragePath, apkVersionName).execute(mCheckVersionUrl);
        } else {
            mLastStatus.progress = 100;
            mLastStatus.state = AppInstaller.State.STATE_NO_UPDATE_FOUND;
        }
    }

    /**
     * Reads settings.json only if it is at most 1 MiB and version.txt only if it is at most 32
     * bytes; any read or JSON error is printed and leaves the related field at its default.
     */
    AppInfo checkAppInfo(File dir) {
        AppInfo info = new AppInfo();

        File file = new File(dir, "settings.json");
        if ( file.isFile() && file.length() <= 1024 * 1024 ) {
            int size = (int)file.length();
            try {
                FileInputStream fileInputStream = null;
                fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[size];
                fileInputStream.read(buffer);
                fileInputStream.close();

                // Bytes are decoded with the platform default charset; a missing "settings" object
                // or "forceload" key throws and so leaves forceload false.
                info.jsonObject = new JSONObject(new String(buffer));

                info.forceload = info.jsonObject.getJSONObject("settings").getBoolean("forceload");
            } catch (Exception e) {
                System.out.println( "read json exception: " + e.toString() );
            }
        }

        file = new File(dir, "version.txt");
        if ( file.isFile() && file.length() <= 32 ) {
            int size = (int)file.length();
            try {
                FileInputStream fileInputStream = null;
                fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[size];
                fileInputStream.read(buffer);
                fileInputStream.close();

                // The stamp is taken exactly as stored, with no trimming, so it must match the APK
                // stamp character for character to count as current.
                info.version = new String(buffer);

            } catch (Exception e) {
                System.out.println( "exception: " + e.toString() );
            }
        }

        // A stamp only counts when app/main.js exists, so a folder without its entry script is
        // treated as not installed and gets reinstalled.
        if ( info.version != null ) {
            if (!new File(dir, "app/main.js").exists()) {
                info.version = null;
            }
        }

        return info;
    }

    /**
     * Replaces any earlier listener and calls it at once with the current status, so a late
     * subscriber still learns the state; aListener must not be null.
     */
    public void addListener(final AppInstaller.Listener aListener)
    {
        mListener = aListener;

        mListener.onStatusChanged(mLastStatus);
    }

    public void removeListener()
    {
        mListener = null;
    }

    /**
     * extractApp reuses one instance for every publish; remoteVersion is set only on the first
     * report from doInBackground.
     */
    private class TaskProgress {
        public State state;
        public int percent;
        String remoteVersion;
    }

    private class TaskResult {
        public State state;
        public String error;
        TaskResult(State tstate, String terror) { this.state = tstate; this.error = terror;}
    }

    /**
     * doInBackground maps these to task states: a partial install becomes ERROR, NOT_FOUND and
     * FAILED become NO_UPDATE_FOUND, and APP_DOWNLOADED goes on to write the stamp.
     */
    private enum DownloadResult {
        DOWNLOAD_RESULT_NOT_FOUND,
        DOWNLOAD_RESULT_APP_DOWNLOADED,
        DOWNLOAD_RESULT_FAILED,
        DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL,
    }

    /**
     * doInBackground runs off the main thread, while onProgressUpdate and onPostExecute run on it
     * and forward to the outer instance.
     */
    private class VersionCheckTask extends AsyncTask<String, TaskProgress, TaskResult> {
        private Context               mContext;
        private AssetManager          mAssetManager;
        private AppInstaller          facade;

        private String                mStoragePath;
        private String                mApkVersion;

        private String mLastError;
        private final int BUFFER_SIZE = 8192;

        public VersionCheckTask( Context context, AppInstaller facade, String storagePath, String apkVersion )
        {
            mContext = context;
            mAssetManager = context.getAssets();

            this.facade = facade;

            // The trailing slash lets extractApp build "app/" and "version.txt" paths by plain
            // string joining.
            this.mStoragePath = storagePath + "/";

            this.mApkVersion = apkVersion;

            this.mLastError = "";
        }

        @Override
        protected TaskResult doInBackground(String... url) {
            TaskProgress progress = new TaskProgress();
            progress.state = State.STATE_CHECKING_VERSION;
            progress.percent = 0;
            progress.remoteVersion = mApkVersion;

            // This first report carries the APK stamp, so the outer instance records it as the new
            // version before any extraction starts.
            publishProgress(progress);

            System.out.println( "Installing newer version: '" + mApkVersion + ")" );

            final DownloadResult downloaded = extractApp();

            switch (downloaded)
            {
                // The old app was already deleted, so this is reported as an error rather than as
                // having no update.
                case DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL:
                    return new TaskResult( State.STATE_ERROR, mLastError );

                case DOWNLOAD_RESULT_NOT_FOUND:
                case DOWNLOAD_RESULT_FAILED:
                    return new TaskResult( State.STATE_NO_UPDATE_FOUND, mLastError );
            }

            // The stamp is written only after a full extraction; because checkAppInfo needs both
            // the stamp and main.js, an interrupted install has no stamp and is redone on the next
            // start. A failed write is only printed, and APP_UPDATED is still returned.
            File newAppVersionFile = new File(mStoragePath + "/version.txt");

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(newAppVersionFile);
                fileOutputStream.write(mApkVersion.getBytes());
                fileOutputStream.close();
            } catch (Exception e) {
                System.out.println(  "exception: " + e.toString() );
            }

            return new TaskResult( State.STATE_APP_UPDATED, "" );
        }

        private DownloadResult extractApp()
        {
            String localZipFile = "app.zip";
            long startTime = System.currentTimeMillis();
            boolean appFolderTouched = false;
            long bytesToDownload = 0L;
            long bytesDownloaded = 0L;

            TaskProgress progressForwarder = new TaskProgress();

            progressForwarder.state = State.STATE_DELETING_PREVIOUS_APP;
            progressForwarder.percent = 0;

            mLastError = "";

            InputStream localInputStream = null;
            try {
                // Open the bundled app archive as the input stream
                localInputStream = mContext.getAssets().open(localZipFile);
                // available() on the asset stream serves as the total archive size for
                // percentages; zero returns NOT_FOUND before anything on disk changes, and a
                // missing asset throws into the FAILED path.
                bytesToDownload = (long)localInputStream.available();
                bytesDownloaded = 0L;
                long lastPercent = 0L;
                if ( bytesToDownload == 0L ) {
                    return DownloadResult.DOWNLOAD_RESULT_NOT_FOUND;
                }

                // From here on a failure may leave a partially installed app
                appFolderTouched = true;

                String storageFolder = mStoragePath;
                // Before extracting the app, we must clear the current app version
                // if it exists
                String appPath = storageFolder + "app/";

                // The stamp goes before the app folder, so an interruption while deleting never
                // leaves a stamp pointing at a damaged app.
                AppInstaller.delete(storageFolder + "version.txt");
                AppInstaller.delete(appPath);

                // Now unarchiving the current archive
                createDir(appPath);

                progressForwarder.state = State.STATE_DOWNLOADING_APP;
                publishProgress(progressForwarder);

                ZipInputStream zis = new ZipInputStream(localInputStream);

                ZipEntry ze;
                byte[] buffer = new byte[BUFFER_SIZE];
                long nBytes = 0;
                int nByteCount = 0;
                int nChunks = 0;
                while ((ze = zis.getNextEntry()) != null) {
                    File newFile = new File(appPath, ze.getName());
                    // Each entry's canonical target must start with appPath; otherwise extraction
                    // stops with an exception that the outer catch turns into
                    // FAILED_PARTIAL_INSTALL.
                    String destinationFilePath = newFile.getCanonicalPath();
                    if (!destinationFilePath.startsWith(appPath)) {
                        zis.close();
                        throw new RuntimeException("Found Zip Path Traversal Vulnerability for asset " + ze.getName());
                    }

                    if (ze.isDirectory()) {
                        createDir( destinationFilePath );
                    } else {
                        // The ratio scales uncompressed bytes written back to archive bytes,
                        // because bytesToDownload counts compressed input; e.g. 2000 compressed
                        // over 8000 real gives 0.25.
                        float compressionRatio = (float)ze.getCompressedSize() / (float)ze.getSize();

                        // saving file
                        try {
                            // Zips need not hold an entry for each folder, so the file's own is made here.
                            createDir( newFile.getParent() );
                            // The output stream closes through try-with-resources even if a write
                            // fails, and closeEntry below still runs.
                            try (FileOutputStream fout = new FileOutputStream(appPath + ze.getName())) {
                                nBytes = 0;
                                nChunks = 0;
                                while ((nByteCount = zis.read(buffer)) != -1) {
                                    nBytes += nByteCount;
                                    fout.write(buffer, 0, nByteCount);
                                    nChunks++;
                                    // Every 16 chunks of 8192 bytes (128 KiB written) the estimate
                                    // is updated; e.g. total 100000, 20000 done before this entry,
                                    // 40000 written at ratio 0.25 gives (20000 + 10000) * 100 /
                                    // 100000 = 30%.
                                    if ( (nChunks % 16) == 0 ) {
                                        progressForwarder.percent = (int)(((bytesDownloaded + (int)(nBytes * compressionRatio)) * 100L) / bytesToDownload);
                                        // The percent rounded down to even must exceed the last
                                        // published value; with last 10, 11 rounds to 10 and is
                                        // skipped, while 12 is published and becomes the new last.
                                        if ( (progressForwarder.percent - (progressForwarder.percent % 2)) > lastPercent ) {
                                            publishProgress(progressForwarder);
                                            lastPercent = progressForwarder.percent;
                                        }
                                    }
                                }
                            }
                        } finally {
                            zis.closeEntry();
                        }
                    }

                    // After each entry the running total moves by its compressed size, so progress
                    // catches up to the true archive position before the next entry.
                    bytesDownloaded += ze.getCompressedSize();
                    progressForwarder.percent = (int)((bytesDownloaded * 100L) / bytesToDownload);
                    if ( (progressForwarder.percent - (progressForwarder.percent % 2)) > lastPercent ) {
                        publishProgress(progressForwarder);
                        lastPercent = progressForwarder.percent;
                    }
                }

                zis.close();
            } catch (Exception exception) {
                Log.e( APP_INSTALLER_TAG, "exception: " + exception );
                mLastError = "exception: " + exception;
                // Failures before the old app was deleted leave it intact and count as a plain
                // failure; later ones mean app/ may be incomplete.
                if ( appFolderTouched )
                    return DownloadResult.DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL;
                return DownloadResult.DOWNLOAD_RESULT_FAILED;
            }
            finally {
                if ( localInputStream != null ) {
                    try { localInputStream.close(); } catch (IOException e) {
                        // we forget
                    }
                }
            }

            Log.d( APP_INSTALLER_TAG, "App extracted in " + (System.currentTimeMillis() - startTime) + " ms" );
            return DownloadResult.DOWNLOAD_RESULT_APP_DOWNLOADED;
        }

        /**
         * AssetManager.list returns no children for a plain file, so that case copies a single
         * file; otherwise the folder is created and each child is copied recursively, stopping at
         * the first failure.
         */
        private boolean copyFileOrDir(String from, String to) {
            try {
                String[] assets = mAssetManager.list(from );
                if ( assets.length == 0 ) {
                    return copyFile( from, to );
                } else {
                    File dir = new File(to);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    for (int i = 0; i < assets.length; ++i) {
                        if ( !copyFileOrDir( from + "/" + assets[i], to + "/" + assets[i] ) ) {
                            return false;
                        }
                    }
                    return true;

                }
            } catch (IOException ex) {
                System.out.println(  "I/O Exception " + ex.toString() );
                return false;
            }
        }

        /**
         * Streams the asset to destFile in BUFFER_SIZE chunks; any exception is printed and
         * reported as false.
         */
        private boolean copyFile(String sourceFile, String destFile)
        {
            try {
                InputStream in = mAssetManager.open(sourceFile);
                FileOutputStream out = new FileOutputStream(destFile);

                // Copy the bits from input stream to output stream
                byte[] buffer = new byte[BUFFER_SIZE];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
            }
            catch (Exception e) {
                System.out.println(  "Exception " + e.toString() );
                return false;
            }

            return true;
        }

        /**
         * An existing directory counts as success; a failed mkdirs is only logged, and the next
         * file write into it then throws.
         */
        private void createDir(String aPath) {
            boolean createDirResult = false;
            File file = new File(aPath);
            if(file.isDirectory()) {
                createDirResult = true;
            } else {
                createDirResult = file.mkdirs();

                if (!createDirResult)
                    Log.e(APP_INSTALLER_TAG, "Failed to create folder " + file.getName());
            }
        }

        @Override
        protected void onProgressUpdate(TaskProgress... progress) {
            super.onProgressUpdate(progress);

            facade.onProgressUpdate(progress[0]);
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            facade.onTaskCompleted(result);
        }
    }

    /**
     * Runs on the main thread; it updates mLastStatus in place and notifies the listener for every
     * published step.
     */
    protected void onProgressUpdate(TaskProgress progress) {
        mLastStatus.state = progress.state;
        mLastStatus.progress = progress.percent;
        if ( progress.remoteVersion != null ) {
            mnNewVersion = progress.remoteVersion;
        }

        if ( mListener != null ) {
            mListener.onStatusChanged(mLastStatus);
        }
    }

    /**
     * Only APP_UPDATED forces progress to 100 and moves the installed version forward; other
     * outcomes keep the last published percent.
     */
    protected void onTaskCompleted(TaskResult result) {
        mLastStatus.state = result.state;
        switch (mLastStatus.state)
        {
            case STATE_APP_UPDATED:
                System.out.println( "STATE_APP_UPDATED" );
                mLastStatus.progress = 100;
                mCurrentVersion = mnNewVersion;
                break;
            case STATE_ERROR:
                System.out.println( "STATE_ERROR" );
                break;
            case STATE_NO_UPDATE_FOUND:
                System.out.println( "STATE_NO_UPDATE_FOUND (" + mCurrentVersion );
                break;
        }

        if ( mListener != null ) {
            mListener.onStatusChanged(mLastStatus);
        }
    }

    public String getInstalledVersion()
    {
        return mCurrentVersion;
    }

    /**
     * Empty until the task's first progress report sets it to the APK stamp.
     */
    public String getNewVersionVersion()
    {
        return mnNewVersion;
    }

    public String getStoragePath()
    {
        return mStoragePath;
    }

    private static void delete(String path) {
        delete( new File(path) );
    }

    /**
     * Depth-first removal, children before the folder itself, since File.delete cannot remove a
     * non-empty directory; a missing path is a no-op because isDirectory is false and delete just
     * returns false.
     */
    private static void delete(File path) {
        if(path.isDirectory()) {
            File[] files = path.listFiles();
            for( File file : files)
                delete(file);
        }

        path.delete();
    }
}
