/*
 * Decides where the bundled web app lives and whether it must be reinstalled, then extracts the
 * "app.zip" asset on a background task when needed. The constructor scans the directory list,
 * reads each candidate's settings.json and version.txt through readInstallInfo, and compares the
 * stored version with the APK's last update time. A match ends at STATE_NO_UPDATE_FOUND, and a
 * mismatch starts UpdateTask, which deletes the old app folder, unzips the asset and writes
 * version.txt only after extraction succeeds. Progress and the result come back through
 * applyProgress and applyResult, which update the one shared UpdateState and pass it to the
 * registered StateListener.
 */
package app.luna;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import logging.Logger;

import org.json.JSONObject;

/*
 * AppInstaller
 *
 * Installs the app bundled as the "app.zip" asset. The install directory is picked from an ordered
 * list of directories: a directory whose settings.json sets "forceload" wins, otherwise the first
 * existing one is used. When the APK's last update time differs from the version stored in
 * version.txt, the previous app folder is deleted and the asset is extracted again.
 *
 */
public class AppInstaller {
    /**
     * One mutable instance, handed to every listener call, so listeners see the latest state
     * rather than a snapshot.
     */
    private UpdateState mUpdateState = new UpdateState();
    /**
     * Version text from the chosen directory's version.txt; null when none was valid, and replaced
     * with the new version after a successful update.
     */
    private String      mInstalledVersion;
    /**
     * Canonical path of the chosen install directory; the app is unpacked into its app/ subfolder.
     */
    private String      mInstallRoot;
    private String      mAssetUrl = new String();
    /**
     * Last non-null message carried by a progress update; during an update it holds the new
     * version string, which applyResult copies into mInstalledVersion.
     */
    private String      mErrorMessage = new String();

    /**
     * States published during an update run from CHECKING_VERSION to DOWNLOADING_APP and end in
     * APP_UPDATED, NO_UPDATE_FOUND or ERROR; INVALID holds until the constructor or the task sets
     * another.
     */
    public enum State  {
        STATE_INVALID,
        STATE_CHECKING_VERSION,
        STATE_DELETING_PREVIOUS_APP,
        STATE_DOWNLOADING_APP,
        STATE_APP_UPDATED,
        STATE_NO_UPDATE_FOUND,
        STATE_ERROR
    }

    public class UpdateState {
        public State state;
        public int progress;

    }

    /**
     * Outcome of extractAppZip, which doInBackground maps to a final State.
     */
    private enum DownloadResult {
        DOWNLOAD_RESULT_NOT_FOUND,
        DOWNLOAD_RESULT_APP_DOWNLOADED,
        DOWNLOAD_RESULT_FAILED,
        DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL
    }

    /**
     * What readInstallInfo found in one directory; version is null when version.txt is missing,
     * longer than 32 bytes, unreadable, or app/main.js is absent.
     */
    private class VersionInfo {
        String version;
        boolean forceLoad;
        JSONObject settings;
    }

    /**
     * Scans orderedDirList in order, keeping the first existing directory as the install root
     * unless a later one sets forceload, which replaces it and stops the scan. Because the version
     * check runs here, construction may already launch the update task; its results arrive later
     * through the listener.
     */
    public AppInstaller(Context context, File[] orderedDirList) {
        mUpdateState.state = State.STATE_INVALID;
        mUpdateState.progress = 0;
        mInstallRoot = null;
        String apkVersion = "";
        for (File installDir : orderedDirList) {
            if( installDir != null && installDir.exists()) {

                String canonicalPath;
                try {
                    canonicalPath = installDir.getCanonicalPath();
                } catch (IOException ie) {
                    // A failed lookup leaves the root null, so the next existing directory can
                    // still be chosen.
                    canonicalPath = null;
                    Logger.error("AppInstaller", "Error Reading the canonical path of the file " + installDir.getName() + " " + ie);
                }

                Logger.debug("AppInstaller", "External Storage: " + canonicalPath);

                VersionInfo info = readInstallInfo(installDir);
                if ((info.version != null) || info.forceLoad) {
                    String forceText = info.forceLoad ? "(forced)" : "";
                    Logger.debug("AppInstaller", "Found app: '" + info.version + "'" + forceText);
                }

                // will use the first APP in the search path
                if ((mInstallRoot == null) || info.forceLoad) {
                    // The first existing directory qualifies even when readInstallInfo found no
                    // valid version; mInstalledVersion is then null and an update follows.
                    mInstallRoot = canonicalPath;
                    mInstalledVersion = info.version;
                }

                // a forced APP ends the search
                if ( info.forceLoad )
                    break;
            }
        }

         // no usable directory found, use the first dir as install folder
        if( mInstallRoot == null ) {
            try {
                // The first entry must be non-null here; a canonical-path failure leaves the root
                // null.
                mInstallRoot  = orderedDirList[0].getCanonicalPath();
            }
            catch (IOException ie) {
                Logger.error("AppInstaller", "Error Reading the canonical path of the first directory " + orderedDirList[0].getName() + " " + ie);
            }
        }

        try {
            // lastUpdateTime in milliseconds as decimal text, so each reinstall or update of the
            // APK yields a new value; if the lookup fails the version stays empty.
            apkVersion = Long.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Logger.error("AppInstaller", "Error Reading APK Version " + nnfe);
        }
        Logger.debug("AppInstaller", "Apk app version: '" + apkVersion);

        // A null installed version never matches, so a missing or invalid install always starts an
        // update. Example: stored "1700" against APK "1800" runs UpdateTask into mInstallRoot; the
        // comparison is exact, so any extra whitespace in version.txt also counts as a mismatch.
        if (!apkVersion.equals(mInstalledVersion)) {
            UpdateTask updateTask = new UpdateTask(context, this, mInstallRoot, apkVersion);
            updateTask.execute(mAssetUrl);
        } else {
            mUpdateState.progress = 100;
            mUpdateState.state = State.STATE_NO_UPDATE_FOUND;
        }
    }

    static void deletePath(String path) {
        deleteFilePath(path);
    }

    /**
     * Deletes children before the directory itself, since File.delete removes only empty
     * directories; failures are ignored.
     */
    private static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles())
                deleteRecursively(child);
        }
        f.delete();
    }

    private static void deleteFilePath(String path) {
        File f = new File(path);
        deleteRecursively(f);
    }

    /**
     * Removes version.txt and the app folder from each existing directory while keeping
     * settings.json, so the next constructor run finds no version and reinstalls.
     */
    public static void clearInstalls(File[] orderedDirList) {
        for (File installDir : orderedDirList) {
           if( installDir != null && installDir.exists()) {

               File versionFile = new File(installDir, "version.txt");
               File appFolder   = new File(installDir, "app");
               deleteFilePath(versionFile.getAbsolutePath());
               deleteFilePath(appFolder.getAbsolutePath());
           }
        }
    }

    public interface StateListener {
        void onStateChanged(UpdateState newState);
    }

    private StateListener mStateListener = null;

    /**
     * Reports the current state at once, so a listener set after the constructor still learns an
     * earlier outcome; newListener must be non-null.
     */
    public void setListener(StateListener newListener) {
        mStateListener = newListener;
        mStateListener.onStateChanged(mUpdateState);
    }

    private class ProgressInfo {
        public State state;
        public int progress;
        String message;
    }

    private class UpdateResult {
        public State state;
        public String message;

        UpdateResult(State state, String message) {
            this.state = state;
            this.message = message;
        }
    }

    /**
     * Reads settings.json (up to 1 MiB) for the nested settings.forceload flag and version.txt (up
     * to 32 bytes) as raw text. Read or parse errors are only printed, leaving forceLoad false or
     * version null.
     */
    VersionInfo readInstallInfo(File installPath) {

        VersionInfo info = new VersionInfo();

        File settings_file = new File(installPath, "settings.json");

        if( settings_file.isFile() && settings_file.length() <= (1024*1024) ) {
            int size = (int) settings_file.length();
            try {
                FileInputStream is;
                is  = new FileInputStream (settings_file);
                byte[] buffer = new byte[size];
                is.read (buffer);
                is.close();
                info.settings = new JSONObject(new String(buffer));
                info.forceLoad = info.settings.getJSONObject("settings").getBoolean("forceload");
            } catch (Exception ex) {
                System.out.println("read json exception: " + ex.toString());
            }
        }

        File fversion = new File(installPath, "version.txt");
        if (fversion.isFile() && fversion.length() <= 32) {
            int size = (int) fversion.length();
            try {
                FileInputStream is;
                is  = new FileInputStream (fversion);
                byte[] buffer = new byte[size];
                is.read (buffer);
                is.close();
                info.version = new String(buffer);
            } catch (Exception ex) {
                System.out.println("exception: " + ex.toString());
            }
        }

        // do an integrity check
        if( info.version != null) {
            File main_js = new File(installPath, "app/main.js");
            if ( !main_js.exists() ) {
                // app folder does not contain main.js ; consider invalid APP
                info.version = null;
            }
        }

        return info;
    }

    public String getInstalledVersion() {
        return mInstalledVersion;
    }

    public String getInstallRoot() {
        return mInstallRoot;
    }

    /**
     * Runs on the UI thread via onProgressUpdate; a null message keeps the earlier one, which is
     * how the version from the first progress update survives the later ones.
     */
    protected void applyProgress(ProgressInfo info) {
        mUpdateState.state = info.state;
        mUpdateState.progress = info.progress;
        if(info.message != null ) {
            mErrorMessage = info.message;
        }
        if (mStateListener != null) {
            mStateListener.onStateChanged(mUpdateState);
        }
    }

    /**
     * Runs on the UI thread via onPostExecute. Only APP_UPDATED forces progress to 100 and adopts
     * the version held in mErrorMessage; NO_UPDATE_FOUND and ERROR keep the last progress value.
     */
    protected void applyResult(UpdateResult result) {
        mUpdateState.state = result.state;
        switch ( mUpdateState.state ) {
            case STATE_NO_UPDATE_FOUND : {
                System.out.println("STATE_NO_UPDATE_FOUND (" + mInstalledVersion );
                break;
            }
            case STATE_APP_UPDATED : {
                System.out.println("STATE_APP_UPDATED");
                mUpdateState.progress = 100;
                mInstalledVersion = mErrorMessage;
                break;
            }
            case STATE_ERROR : {
                System.out.println("STATE_ERROR");
                break;
            }
        }

        if(mStateListener != null) {
            mStateListener.onStateChanged(mUpdateState);
        }
    }

    public void clearListener() {
        mStateListener = null;
    }

    /**
     * Extracts the asset off the UI thread; publishProgress calls reach applyProgress, and the
     * UpdateResult from doInBackground reaches applyResult through onPostExecute.
     */
    private class UpdateTask extends AsyncTask<String,ProgressInfo,UpdateResult> {

        private String  version;
        private String destDir;
        private final int bufferSize = 8192;
        private AssetManager assets;
        private String errorMessage;
        private AppInstaller installer;
        private Context context;

        public UpdateTask(Context context, AppInstaller installer, String destDir, String version) {
            super();
            this.context = context;
            this.assets = context.getAssets();;
            this.installer = installer;
            // The trailing slash lets names be appended directly, as in destDir+"app/".
            this.destDir = destDir + "/";
            this.version = version;
            this.errorMessage = "";
        }

        /**
         * Creates missing parent folders as well; a failure is only logged.
         */
        private void ensureDirectory(String dirName) {
            File file = new File(dirName);
            if (!file.isDirectory()) {
                boolean created = file.mkdirs();
                if (!created) {
                    Logger.error("AppInstaller","Failed to create folder "+file.getName());
                }
            }
        }
		/**
		 * Returns NOT_FOUND for an empty asset before anything is deleted, FAILED when the asset
		 * cannot be opened, and FAILED_PARTIAL_INSTALL for any error after that, since the old app
		 * may already be gone.
		 */
		private DownloadResult extractAppZip() {
            InputStream in = null;
            boolean partialInstall = false;
			try {
				long t0 = System.currentTimeMillis();
				long lastUpdate = 0;
				in = context.getAssets().open("app.zip");
                // available() serves as the total compressed size that all progress percentages
                // are measured against.
                long size = in.available();
                // failures past this point may leave a partly installed app
                partialInstall = true;

                String baseDir = destDir+"app/";

                if (size == 0) {
					try {
						in.close();
					} catch (IOException e) {
					}
					return DownloadResult.DOWNLOAD_RESULT_NOT_FOUND;
				}
				ProgressInfo info = new ProgressInfo();
				long extracted = 0;
				info.state = State.STATE_DELETING_PREVIOUS_APP;
				info.progress = 0;
				errorMessage = "";
				// version.txt goes first, so an install interrupted from here on leaves no version
				// marker and the next start reinstalls.
				deletePath(destDir+"version.txt");
				deletePath(baseDir);
				ensureDirectory(baseDir);
				// DELETING_PREVIOUS_APP is overwritten before publishing, so listeners see
				// DOWNLOADING_APP at progress 0.
				info.state = State.STATE_DOWNLOADING_APP;
				publishProgress(info);
				ZipInputStream zip = new ZipInputStream(in);
	            byte temp[] = new byte[bufferSize];
	            ZipEntry entry;
				while (null != (entry = zip.getNextEntry())) {
                    // An entry whose canonical path falls outside baseDir aborts extraction with
                    // an exception, which the catch turns into a partial-install result.
                    String canonicalPath = new File(baseDir, entry.getName()).getCanonicalPath();
                    if (!canonicalPath.startsWith(baseDir)) {
                        zip.close();
                        throw new RuntimeException("Found Zip Path Traversal Vulnerability for asset " +entry.getName());
                    }
	                if (entry.isDirectory()) {
	                    ensureDirectory(canonicalPath);
	                } else {
	                	long written = 0;
	                	int i = 0;
	                    // Scales uncompressed bytes written back to compressed bytes, so in-entry
	                    // progress uses the same unit as size.
	                    float zipRatio = entry.getCompressedSize() / (float)entry.getSize();
	                    try {
	                        // Zips need not hold an entry for each folder, so the file's own is made here.
	                        ensureDirectory(new File(canonicalPath).getParent());
		                    try (FileOutputStream out = new FileOutputStream(baseDir+entry.getName())) {
			                    for (int nRead; (nRead = zip.read(temp)) != -1;) {
			                    	written += nRead;
			                        out.write(temp, 0, nRead);
			                        i++;

			                        // Example: size 1,000,000, extracted 400,000, ratio 0.5 and
			                        // written 120,000 give (400,000+60,000)*100/1,000,000 = 46.
			                        // Checked every 16th read and published only when the value
			                        // rounded down to even exceeds lastUpdate, so updates come
			                        // about every 2 percent.
			                        if ((i % 16) == 0) {
			                            int progress = (int) ((extracted+((int)(written * zipRatio))) * 100L / size);
			                            info.progress = progress;
			                            if (progress-(progress%2)>lastUpdate) {
			                            	publishProgress(info);
			                            	lastUpdate = info.progress;
			                            }
			                        }
			                    }
		                    }
	                    } finally {
	                    	zip.closeEntry();
	                    }
	                }
	                // After each entry, progress is recomputed from whole compressed sizes, so it
	                // reaches 100 when extracted equals size.
	                extracted += entry.getCompressedSize();
	                int progress = (int) (100*extracted/size);
	                info.progress = progress;
	                if (progress-(progress%2)>lastUpdate) {
	                	publishProgress(info);
	                	lastUpdate = info.progress;
	                }
				}
				zip.close();
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				Logger.debug("AppInstaller","App extracted in "+(System.currentTimeMillis()-t0)+" ms");
				return DownloadResult.DOWNLOAD_RESULT_APP_DOWNLOADED;
			} catch (Exception e) {
				Logger.error("AppInstaller","exception: "+e);
                errorMessage = "exception: " + e;
                if (in != null) {
					try {
						in.close();
					} catch (IOException e2) {
					}
				}
				return partialInstall ? DownloadResult.DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL : DownloadResult.DOWNLOAD_RESULT_FAILED;
			}
		}

		@Override
		protected UpdateResult doInBackground(String... assetUrls) {
            ProgressInfo info = new ProgressInfo();
            info.state = State.STATE_CHECKING_VERSION;
            info.progress = 0;
            info.message = version;
            publishProgress(info);

			System.out.println("Installing newer version: '"+version+")");
			DownloadResult ret = extractAppZip();

            // Failures that left the old app untouched report NO_UPDATE_FOUND; only a partial
            // install reports ERROR.
            switch (ret) {
                case DOWNLOAD_RESULT_NOT_FOUND:
                case DOWNLOAD_RESULT_FAILED:
                    return new UpdateResult(State.STATE_NO_UPDATE_FOUND, errorMessage);
                case DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL:
                    return new UpdateResult(State.STATE_ERROR, errorMessage);
                default:
                    // version.txt is written last, so it exists only after a full extraction; a
                    // write failure is printed yet still reports APP_UPDATED.
                    File fversion = new File(destDir+"/version.txt");
                    try (FileOutputStream os = new FileOutputStream(fversion)) {
                        os.write(version.getBytes());
                    } catch (Exception ex) {
                        System.out.println("exception: "+ex.toString());
                    }
                    return new UpdateResult(State.STATE_APP_UPDATED, "");
            }

		}

		@Override
		protected void onPostExecute(UpdateResult result) {
            notifyResult(result);
		}

        protected void notifyResult(UpdateResult result ) {
            installer.applyResult(result);
        }

        protected void notifyProgress(ProgressInfo... progress ) {
            super.onProgressUpdate(progress);
            installer.applyProgress(progress[0]);
        }

		@Override
		protected void onProgressUpdate(ProgressInfo... progress) {
            notifyProgress(progress);
		}
	}
}
