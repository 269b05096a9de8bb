/*
 * Runs as a WorkManager job that keeps an Android TV home screen preview channel in step with
 * programs supplied by HomeScreenDataProcessor, or removes one program when the input data carries
 * its id. State shared by all runs lives in the static HomeScreenDataStore: the channel id, a map
 * from provider program id to content id, and content ids that must not be shown again. The store
 * is saved as JSON through JsonDataFile after channel creation, tracked deletions and each
 * refresh, and reloaded when the map is empty. A refresh run creates the channel if no id is
 * known, deletes programs the provider marks not browsable, replaces all tracked programs with a
 * fresh list, then schedules the next periodic run; a single-permit semaphore lets only one worker
 * at a time run these steps.
 */
package com.apple.atve.generic;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

@Keep
public class LunaHomeScreenChannelWorker extends Worker {
    private static final String APPLETV_DEEPLINK = "https://tv.apple.com/Watch-Now";
    /**
     * Public so code that enqueues a delete request can put the program id under the same input
     * key that doWork reads.
     */
    public static final String DELETE_CANONICAL_ID_ARG = "";
    /**
     * Stored as the channel's internal provider id.
     */
    private static final String DEFAULT_CHANNEL_ID = "HOME_SCREEN_DEFAULT_CHANNEL_ID";
    private static final String HOME_SCREEN_FILENAME = "homescreen.json";
    private static final String TAG = "LunaHomeScreenWorker";
    private UserData m_userData;
    private HomeScreenDataProcessor m_HomeScreenDataProcessor;
    /**
     * Static so every worker instance in the process sees one store; readHomeScreenDataFromFile
     * replaces the whole object, so other code must read it through this field rather than keep a
     * reference.
     */
    public static HomeScreenDataStore s_homeScreenDataStore = new HomeScreenDataStore();
    private static JsonDataFile s_jsonDataFile = new JsonDataFile();
    /**
     * One permit means only one doWork body at a time touches the shared store, the provider and
     * the file.
     */
    private static Semaphore s_lock = new Semaphore(1);

    /**
     * Helpers are built per worker instance, while channel and program state stays in the static
     * store.
     */
    public LunaHomeScreenChannelWorker(Context context, WorkerParameters params) {
        super(context, params);
        m_userData = new UserData(context);
        m_HomeScreenDataProcessor = new HomeScreenDataProcessor(context);
    }

    @Override
    public Result doWork() {
        // The timestamp is only logged, to tell runs apart.
        final String TIME_STAMP = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
        Logger.info(TAG, "doWork TIME_STAMP: " + TIME_STAMP);
        // Check the versions
        int androidAPILevel = Build.VERSION.SDK_INT;
        Logger.info(TAG, "The current Android API level is: " + androidAPILevel);

        // Returning success rather than failure keeps WorkManager from retrying, and no periodic
        // run is scheduled on these devices.
        if (androidAPILevel < 26) {
            // Home screen channels need Android O (API level 26) or later.
            Logger.info(TAG, "HomeScreen channel is not supported on Android versions below Android O (API level 26)");
            return Result.success();
        }

        try {
            // Acquired inside the try so the finally releases it; if acquire itself is
            // interrupted, the finally still releases a permit this run never took.
            s_lock.acquire();

            // Nothing displayed yet, so try loading the stored data from the file
            if (s_homeScreenDataStore.displayedPrograms.isEmpty()) {
                boolean fileOperationSuccess = readHomeScreenDataFromFile(getApplicationContext());
                if (fileOperationSuccess == true) {
                    Logger.info(TAG, "doWork() - HomeScreen data read from file: " + HOME_SCREEN_FILENAME);
                } else {
                    Logger.info(TAG, "doWork() - HomeScreen data NOT read from file: " + HOME_SCREEN_FILENAME);
                }
            }
            String input = DELETE_CANONICAL_ID_ARG;
            // -1 is the default when the key is absent, so it marks a normal refresh; any other
            // value is a provider program id to delete.
            Long deleteProgramId = getInputData().getLong(input, -1L);
            if (deleteProgramId == -1) {
                // Create the default channel if necessary.  Otherwise reuse the existing channel id.
                if(s_homeScreenDataStore.channelId == null) {
                    Logger.info(TAG, "Channel ID not found in File");
                    createDefaultChannel(getApplicationContext());
                }

                //Remove all the Non Browsable Programs from the existing channel.
                removeChannelNonBrowsablePrograms();
                // Insert programs into the channel.
                updateDefaultChannel(getApplicationContext());
                // The processor supplies the interval; values under 900 seconds are raised to it,
                // matching WorkManager's 15-minute minimum for periodic work, so 300 becomes 900
                // while 3600 is kept.
                long periodicityInSeconds = m_HomeScreenDataProcessor.getPeriodicityInSeconds();
                Logger.info(TAG, "periodicityInSeconds: " + periodicityInSeconds);

                if (periodicityInSeconds < 900L) {
                    // Fall back to the minimum periodicity of 900 seconds
                    Logger.info(TAG, "Using default periodicity for the next Home Screen Periodic request.");
                    periodicityInSeconds = 900L;
                }
                // The same value is passed for both scheduler arguments.
                HomeScreenScheduler.schedulePeriodicWork(getApplicationContext(), periodicityInSeconds, periodicityInSeconds);
            } else {
                // We got a delete request
                deleteProgramId(getApplicationContext(), deleteProgramId);
            }
        } catch (Exception e) {
                Logger.error(TAG, "Exception in doWork(): " + e);
        } finally {
            s_lock.release();
        }
        return Result.success();
    }

    /**
     * Clears the programs displayed from the hashMap
     */
    private void cleanDisplayedPrograms(Context context){
        //Delete all the programs from the default channel.
        for (Long key: (Set<Long>) s_homeScreenDataStore.displayedPrograms.keySet()) {
            Logger.info(TAG, "DELETED - programId (" + key + ")/Value(" + (String) s_homeScreenDataStore.displayedPrograms.get(key) + ")");
            context.getContentResolver()
                .delete(TvContractCompat.buildPreviewProgramUri(key), null, null);
        }
        s_homeScreenDataStore.displayedPrograms.clear();
        if (s_homeScreenDataStore.displayedPrograms.isEmpty()){
            Logger.info(TAG, "Cleared the programs displayed");
        }
    }

    @SuppressLint("RestrictedApi")
    private void removeChannelNonBrowsablePrograms() {
        Logger.info(TAG, "Removing non-browsable programs in HomeScreen default channel.");
        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver()
                .query(TvContractCompat.buildPreviewProgramsUriForChannel(s_homeScreenDataStore.channelId), null, null, null, null);
            if (cursor != null) {
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    PreviewProgram program = PreviewProgram.fromCursor(cursor);
                    boolean isBrowsable = program.isBrowsable();
                    if (!isBrowsable){
                        Logger.info(TAG, "Found program that is not browsable, deleting program: " + program.toString());
                        Long programDeleteId = program.getId();
                        deleteProgramId(getApplicationContext(), programDeleteId);
                        }
                   }
            }
        } catch(Exception e) {
            Logger.error(TAG, "Exception in removeChannelNonBrowsablePrograms(): " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Deletes a program ID from the home screen channel
     */
    private void deleteProgramId(Context context, Long programId) {
        context.getContentResolver()
            .delete(TvContractCompat.buildPreviewProgramUri(programId), null, null);
        if(s_homeScreenDataStore.displayedPrograms.containsKey(programId)) {
            String contentId = (String) s_homeScreenDataStore.displayedPrograms.get(programId);
            s_homeScreenDataStore.excludedContentIds.add(contentId);
            s_homeScreenDataStore.displayedPrograms.remove(programId);
            boolean fileOperationSuccess = writeHomeScreenDataToFile(context);
            if ((fileOperationSuccess == true)) {
                Logger.info(TAG, "deleteProgramId() - HomeScreen data written to file: " + HOME_SCREEN_FILENAME);
            } else {
                Logger.info(TAG, "deleteProgramId() - HomeScreen data NOT written to file: " + HOME_SCREEN_FILENAME);
            }
        }
    }

    /**
     * Creates the default home screen channel
     */
    private void createDefaultChannel(Context context) {
        // Creates the channel
        Channel.Builder channelBuilder = new Channel.Builder();
        // A preview channel opens the given app link when selected; its internal provider id marks
        // it as this worker's default channel.
        channelBuilder.setType(TvContractCompat.Channels.TYPE_PREVIEW).setInternalProviderId(DEFAULT_CHANNEL_ID).setAppLinkIntentUri(Uri.parse(APPLETV_DEEPLINK));

        Uri channelUri = context.getContentResolver()
            .insert(TvContractCompat.Channels.CONTENT_URI, channelBuilder.build().toContentValues());
        // A null or empty insert result leaves channelId null, so the next run tries to create the
        // channel again.
        if (channelUri == null || channelUri.equals(Uri.EMPTY)) {
            Logger.error(TAG, "FAILED TO CREATE HOMESCREEN CHANNEL");
        } else {
            s_homeScreenDataStore.channelId = ContentUris.parseId(channelUri);
            Logger.error(TAG, "m_channelId is: " + s_homeScreenDataStore.channelId.toString());
            // The icon is looked up by resource name in the app's mipmap folder and stored as the
            // channel logo under the new id.
            int channelLogoId = context.getResources().getIdentifier("appletv_homescreen_channel_icon", "mipmap", context.getPackageName());
            Bitmap channelBitmap = BitmapFactory.decodeResource(context.getResources(), channelLogoId);
            ChannelLogoUtils.storeChannelLogo(context, s_homeScreenDataStore.channelId, channelBitmap);
            // Ask the system to show the new channel on the home screen
            TvContractCompat.requestChannelBrowsable(context, s_homeScreenDataStore.channelId);
            // Saving the id lets later runs and processes reuse this channel instead of inserting
            // another.
            boolean fileOperationSuccess = writeHomeScreenDataToFile(context);
            if ((fileOperationSuccess == true)) {
                Logger.info(TAG, "createDefaultChannel() - HomeScreen data written to the file: " + HOME_SCREEN_FILENAME);
            } else {
                Logger.error(TAG, "createDefaultChannel() - HomeScreen data NOT written to the file: " + HOME_SCREEN_FILENAME);
            }
        }
    }

    /**
     * Updates the default home screen channel
     */
    private void updateDefaultChannel(Context context) {

        Logger.info(TAG, "updateDefaultChannel called ");

        // User data is refreshed before each fetch so the processor builds the list from current
        // values.
        m_userData.refresh();

        List<HomeScreenDataProcessor.ProgramInfo> programs = m_HomeScreenDataProcessor.getPrograms(m_userData);
        // A null list returns before anything changes, so the programs already on screen and the
        // file stay as they were; an empty list instead clears every tracked program below.
        if(programs == null){
            Logger.info(TAG, "The list of programs returned is 0");
            return;
        }
        String channelName = m_HomeScreenDataProcessor.getChannelDisplayName();
        Logger.info(TAG, "Channel Display name is: " + channelName);

        Channel.Builder channelBuilder = new Channel.Builder();
        channelBuilder.setDisplayName(channelName);
        
        // Only the display name is set in the builder, so this update rewrites the name of the
        // existing channel.
        context.getContentResolver()
            .update(TvContractCompat.buildChannelUri(s_homeScreenDataStore.channelId), channelBuilder.build().toContentValues(),
                    null, null);
        Logger.info(TAG, "Total programs: " + programs.size());
        
        // Every refresh is a full replace: all earlier tracked programs are deleted before the new
        // list is inserted, so none is left twice.
        cleanDisplayedPrograms(context);
        for (HomeScreenDataProcessor.ProgramInfo program : programs) {
            // Content ids the user removed earlier are left out even when the processor still
            // returns them.
            if(s_homeScreenDataStore.excludedContentIds.contains(program.getContentId())){
                continue;
            }
            PreviewProgram.Builder appletvProgramBuilder = new PreviewProgram.Builder();

            PreviewProgram programs2 = appletvProgramBuilder
                .setChannelId(s_homeScreenDataStore.channelId)
                .setInternalProviderId("SOURCE_HOME_SCREEN_CHANNEL_" + program.getContentId())
                .setTitle(program.getTitle())
                .setIntentUri(Uri.parse(program.getIntentUri()))
                .setPosterArtUri(Uri.parse(program.getPosterArtUri()))
                .setWeight(program.getWeight())
                .build();
                
            Uri programsUri = getApplicationContext().getContentResolver()
                .insert(TvContractCompat.PreviewPrograms.CONTENT_URI, programs2.toContentValues());

            // A failed insert is logged and not tracked, so nothing is later deleted or excluded
            // for it.
            if (programsUri == null || programsUri.equals(Uri.EMPTY)) {
                Logger.info(TAG, "Program added to HomeScreen channel FAILED: " + program.getTitle() + "/" + program.getContentId());
            } else {
                Long programId = ContentUris.parseId(programsUri);
                // Map keys are provider row ids, which deleteProgramId and cleanDisplayedPrograms
                // use to delete rows.
                s_homeScreenDataStore.displayedPrograms.put(programId, program.getContentId());
                Logger.info(TAG, program.getTitle() + " (" + programId + "/" + program.getContentId() + ")"  + " + : Added to DISPLAYED List and Home Screen");
            }
            Logger.info(TAG, "Inserting HomeScreen PreviewPrograms: " + programs2.toString());
        }

        // Write all the HashMap contents to the file as well.
        boolean fileOperationSuccess = writeHomeScreenDataToFile(context);
        if ((fileOperationSuccess == true)) {
            Logger.info(TAG, "updateDefaultChannel() - HomeScreen data written to the file: " + HOME_SCREEN_FILENAME);
        } else {
            Logger.info(TAG, "updateDefaultChannel() - HomeScreen data NOT written to the file: " + HOME_SCREEN_FILENAME);
        }
    }

    // Serialized names are the keys used in the stored JSON file
    private static class HomeScreenDataStore {
        @SerializedName("b")
        private HashSet<String> excludedContentIds = new HashSet<String> ();
        @SerializedName("a")
        private Long channelId;
        @SerializedName("c")
        private HashMap<Long, String> displayedPrograms = new HashMap<Long, String> ();
    }

    /**
     * Returns true only when a non-empty file parsed; a missing, unreadable or malformed file
     * returns false and leaves the current store unchanged.
     */
    private boolean  readHomeScreenDataFromFile(Context context) {
        boolean retVal = false;
        try {
            String json = s_jsonDataFile.readFile(context, HOME_SCREEN_FILENAME);
            if (json != null && json.isEmpty() != true) {
                Gson serializer = new Gson();
                // Parsing replaces the whole static store, discarding whatever this process held
                // before.
                s_homeScreenDataStore = serializer.fromJson(json, HomeScreenDataStore.class);
                Logger.info(TAG, "Excluded programs read from the file and updated\n");
                Iterator<String> it1 = s_homeScreenDataStore.excludedContentIds.iterator();
                while(it1.hasNext()) {
                    String exId = it1.next();
                    Logger.info(TAG, "READ - ContentId (" + exId + ")");
                }
                Logger.info(TAG, "Displayed programs read from the file and updated\n");
                for (Long key : (Set<Long>) s_homeScreenDataStore.displayedPrograms.keySet()) {
                    Logger.info(TAG, "READ - programId (" + key + ")/contentId(" + (String) s_homeScreenDataStore.displayedPrograms.get(key) + ")");
                }
                Logger.info(TAG, "Channel ID Read from File: " + String.valueOf(s_homeScreenDataStore.channelId));
                retVal = true;
            }
        } catch (FileNotFoundException ex) {
            // File does not exist
            Logger.info(TAG, "File NOT found: " + HOME_SCREEN_FILENAME + ". New file will be created.");
        } catch (IOException | JsonParseException e) {
            // A truncated or corrupt file counts as no data, so this run writes a new one.
            Logger.info(TAG, "Failed to read file: " + HOME_SCREEN_FILENAME);
            Logger.error(TAG, "Exception in readHomeScreenDataFromFile: " + e);
        }
        return retVal;
    }

    /**
     * Serializes the whole store on each call and returns false on an IOException; callers only
     * log the result, so the file may lag behind the provider until the next successful write.
     */
    private boolean  writeHomeScreenDataToFile(Context context) {
        boolean retVal = false;
        try {
            Gson serializer = new Gson();
            String json = serializer.toJson(s_homeScreenDataStore);
            s_jsonDataFile.writeFile(context, json, HOME_SCREEN_FILENAME);
            retVal = true;
        }
        catch (IOException e) {
            Logger.info(TAG, "Failed to write to file: " + HOME_SCREEN_FILENAME);
            Logger.error(TAG, "Exception in writeHomeScreenDataToFile: " + e);
        }
        return retVal;
    }

}
