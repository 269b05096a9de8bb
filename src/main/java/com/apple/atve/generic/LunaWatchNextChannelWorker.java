/*
 * Keeps the TV provider's Watch Next row in line with the signed-in account's list on the server,
 * or removes one program when asked to. Each run goes through doWork. With no row id in the input
 * data, a signed-in user's run does three things: it purges non-browsable rows, merges the fetched
 * server items into the provider (update, delete, then add), and reschedules itself. A signed-out
 * user's run clears every row except those whose content id starts with the Home Screen Channel
 * prefix. With a row id, only that row is removed, from the server first and then from the
 * provider.
 */
package com.apple.atve.generic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.apple.atve.generic.ServerClient.WatchNextItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import logging.Logger;
import tvprovider.PreviewChannelHelper;
import tvprovider.TvContractCompat;
import tvprovider.WatchNextProgram;
import tvprovider.WatchNextProgram.WatchNextProgramBuilder;

/**
 * Background job run by WorkManager. The helper and the account data are created per instance and
 * shared by all the private methods.
 */
@Keep
public class LunaWatchNextChannelWorker extends Worker {

    private static final String TAG = "LunaWatchNextWorker";

    /**
     * Used only by addPrograms, to insert new rows. Updates and deletes go straight through the
     * content resolver.
     */
    private PreviewChannelHelper mPreviewChannelHelper = null;
    /**
     * Passed to every server call. doWork reloads it before checking sign-in, so each run sees the
     * current account state.
     */
    private AccountData mUserData;

    /** Input data key for the id of the program to delete. */
    public static final String DELETE_CANONICAL_ID_ARG = "";

    /** Content id prefix of programs that were added from the Home Screen Channel. */
    protected static final String PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL = "SOURCE_HOME_SCREEN_CHANNEL_";


    /**
     * Both collaborators are built here, once per run, because each run gets a fresh worker
     * instance.
     */
    public LunaWatchNextChannelWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);

        mPreviewChannelHelper = new PreviewChannelHelper(context);
        mUserData = new AccountData(context);
    }

    /**
     * Inserts one new provider row per map value. The map keys are not checked against the items;
     * the item's own id becomes the content id.
     */
    private void addPrograms(HashMap<String, WatchNextItem> programs) {
        Logger.debug(TAG,"Adding new programs to Watch Next, number of programs to be added: "+programs.size());

        Iterator<Map.Entry<String, WatchNextItem>> it = programs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WatchNextItem> pair = it.next();

            WatchNextItem item = programs.get(pair.getKey());
            // A blank id would give a row that later syncs can never match by content id, so it is
            // skipped rather than inserted.
            if (item.id == null || item.id.trim().isEmpty()) {
                Logger.error(TAG,"Cannot add program with empty mId");
                continue;
            }
            // Passing null makes the builder start empty, so a new row is created rather than an
            // existing one being edited.
            WatchNextProgram watchNextProgram = buildWatchNextProgram(item, null);
            mPreviewChannelHelper.publishWatchNextProgram(watchNextProgram);
            Logger.debug(TAG,"Inserting WatchNextProgram: " + watchNextProgram.toString());
        }
    }

    /**
     * Copies the server item's fields onto a builder. When existingWatchNextProgram is not null,
     * the builder is seeded from that stored program, which lets updatePrograms edit a row in
     * place. The Watch Next type is always set to 0, whatever the item holds.
     */
    private WatchNextProgram buildWatchNextProgram(WatchNextItem sourceWatchNextItem, WatchNextProgram existingWatchNextProgram) {

        WatchNextProgramBuilder builder = existingWatchNextProgram != null ?
                new WatchNextProgramBuilder(existingWatchNextProgram) : new WatchNextProgramBuilder();

        builder.setContentId(sourceWatchNextItem.id).setTitle(sourceWatchNextItem.title).
                setDescription(sourceWatchNextItem.description).setIntentUri(sourceWatchNextItem.intentUri).setPosterArtUri(sourceWatchNextItem.posterArtUri).
                setPosterArtAspectRatio(sourceWatchNextItem.posterArtAspectRatio). setWatchNextType(0).setDurationMillis(sourceWatchNextItem.durationMillis).
                setLastPlaybackPositionMillis(sourceWatchNextItem.lastPlaybackPositionMillis).setType(sourceWatchNextItem.type).
                setLastEngagementTimeUtcMillis(sourceWatchNextItem.lastEngagementTimeUtcMillis);

        // Series, season and episode types also carry the episode metadata.
        if (sourceWatchNextItem.type == 1 ||
                sourceWatchNextItem.type == 2 ||
                sourceWatchNextItem.type == 3) {
            builder.setEpisodeTitle(sourceWatchNextItem.episodeTitle).setSeasonNumber(sourceWatchNextItem.seasonNumber).setEpisodeNumber(sourceWatchNextItem.episodeNumber);
        }

        return builder.build();
    }



    /**
     * Used when the user is signed out. It removes every provider row except those whose content
     * id begins with the Home Screen Channel prefix. Nothing is sent to the server.
     */
    @SuppressLint("RestrictedApi")
    private void clearAllWatchNextPrograms() {
        Logger.debug(TAG,"Clearing programs added from Watch Next");

        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query
                    (TvContractCompat.WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION, null, null, null);

            if (cursor != null) {
                // Iterate through programs and delete all that are not from Home Screen Channel.
                cursor.move(-1);
                while (cursor.moveToNext()) {

                    // The provider's row id, which is needed to build the per-row URI for the
                    // delete.
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    Logger.debug(TAG,"Program id:" + id);

                    String canonicalId = cursor.getString(
                            cursor.getColumnIndex("content_id"));

                    //Keep program if it's from the Home Screen Channel row.
                    String intentUri = cursor.getString(
                            cursor.getColumnIndex("intent_uri"));
                    // A row whose content id is null or blank skips the keep check and falls
                    // through to deletion.
                    if (canonicalId != null && !canonicalId.trim().isEmpty()) {

                        Logger.debug(TAG,"Canonical id: " + canonicalId);

                        // The prefix must be at index 0. "SOURCE_HOME_SCREEN_CHANNEL_42" is kept,
                        // while "x_SOURCE_HOME_SCREEN_CHANNEL_42" returns 1 and is deleted.
                        if (canonicalId.indexOf(PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL) == 0) {
                            // Keep program
                            if (intentUri != null) {
                                Logger.debug(TAG,"Program was added from the Home Screen Channel. Keeping program with url: " + intentUri);
                            }
                            continue;
                        }
                    }

                    deleteProgramFromChannel(id);
                }
            } else {
                Logger.debug(TAG,"Cursor empty, cannot clear all programs");
            }
        } catch (Exception ex) {
            // The exception stops the loop, so any later rows stay untouched. The finally block
            // still closes the cursor.
            Logger.error(TAG,"Exception in clearAllWatchNextPrograms()");
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Scans all rows for the one whose _id equals the requested id. On a match with a non-blank
     * content id, the server delete comes before the local delete. A match with a blank content id
     * deletes nothing. If no row matches, the method only logs.
     */
    @SuppressLint("RestrictedApi")
    private void deleteProgram(long id) {

        Logger.debug(TAG,"Program id of the program to delete " + id);

        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query
                    (TvContractCompat.WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION, null, null, null);

            if (cursor != null) {
                cursor.move(-1);
                while (cursor.moveToNext()) {

                    long programId = cursor.getLong(cursor.getColumnIndex("_id"));
                    Logger.debug(TAG,"Program id: " + programId);
                    if (programId == id) {
                        Logger.debug(TAG,"Found Program id match");

                        // Call server to delete the program
                        String canonicalId = cursor.getString(
                                cursor.getColumnIndex("content_id"));
                        if (canonicalId != null && !canonicalId.trim().isEmpty()) {

                            deleteProgramFromServer(canonicalId);

                            deleteProgramFromChannel(programId);
                        }
                        // Row ids are unique, so the scan stops at the first match.
                        break;
                    }
                }
            } else {
                Logger.debug(TAG,"Cursor empty, cannot delete");
            }
        } catch (Exception ex) {
            Logger.error(TAG,"Exception in deleteProgram() ");
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes one row by its provider id. A count other than 1, for example 0 when the row is
     * already gone, is only logged and not raised, so callers carry on.
     */
    private void deleteProgramFromChannel(long id) {
        Uri watchNextProgramUri = TvContractCompat.buildWatchNextProgramUri(id);
        int rowsDeleted = getApplicationContext().getContentResolver().delete(watchNextProgramUri, null, null);
        if (rowsDeleted == 1) {
            Logger.debug(TAG,"Deletion successful, deleted Watch Next program with id: " + id);
        } else {
            Logger.debug(TAG,"Could not delete Watch Next program with id: " + id);
        }
    }

    /**
     * Tells the server to drop the item for the current account. Ids with the Home Screen Channel
     * prefix are skipped, so only server-sourced items cause a request.
     */
    private void deleteProgramFromServer(String canonicalId) {
        Logger.debug(TAG,"Deleting from server.  Canonical id: " + canonicalId);
        // Programs from the Home Screen Channel are not known to the server.
        if (canonicalId.indexOf(PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL) != 0) {
            new ServerClient(getApplicationContext()).deleteWatchNextItem(mUserData, canonicalId);
        }
    }

    /**
     * Runs before the server fetch so rows the user has hidden are also dropped from the account
     * on the server. Each non-browsable row is deleted locally even when its content id is blank;
     * in that case only the server call is skipped.
     */
    @SuppressLint("RestrictedApi")
    private void removeChannelNonBrowsablePrograms() {
        Logger.debug(TAG,"Removing non-browsable programs in Watch Next channel");

        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query
                    (TvContractCompat.WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION, null, null, null);


            if (cursor != null) {
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    WatchNextProgram watchNextProgram = WatchNextProgram.fromCursor(cursor);

                    if (!watchNextProgram.isBrowsable()) {
                        String canonicalId = watchNextProgram.getContentId();
                        if (canonicalId != null && !canonicalId.trim().isEmpty()) {
                            deleteProgramFromServer(canonicalId);
                        }

                        deleteProgramFromChannel(watchNextProgram.getId());
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG,"Exception in removeChannelNonBrowsablePrograms() ");
            ex.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Merges the server map into the provider by content id, and changes the map as it goes. Rows
     * found in the map are updated in place and their keys removed. Unmatched rows are kept if
     * they carry the Home Screen prefix and deleted otherwise. Whatever is left in the map is then
     * inserted. Example: map {A, B} against rows A, C and SOURCE_HOME_SCREEN_CHANNEL_X updates A,
     * deletes C, keeps X and adds B.
     */
    @SuppressLint("RestrictedApi")
    private void updatePrograms(HashMap<String, WatchNextItem> updatedPrograms) {

        Logger.debug(TAG,"updatePrograms().  Number of programs to update: " + updatedPrograms.size());
        Cursor cursor = null;
        try {

            cursor = getApplicationContext().getContentResolver().query
                    (TvContractCompat.WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION, null, null, null);

            // A null cursor returns here, before the add step, so no new programs are inserted on
            // that run.
            if (cursor == null) {
                Logger.debug(TAG,"Cursor empty, cannot delete");
                return;
            }

            cursor.move(-1);
            while (cursor.moveToNext()) {
                WatchNextProgram watchNextProgram = WatchNextProgram.fromCursor(cursor);

                long id = watchNextProgram.getId();
                Logger.debug(TAG,"Program id:" + id);

                String canonicalId = watchNextProgram.getContentId();
                // Rows with a blank content id can't be matched, so they are neither updated nor
                // deleted.
                if (canonicalId == null || canonicalId.trim().isEmpty()) {
                    continue;
                }
                Logger.debug(TAG,"Canonical id: " + canonicalId);
                // Update the program metadata.
                if (updatedPrograms.containsKey(canonicalId)) {
                    WatchNextItem item = updatedPrograms.get(canonicalId);
                    Logger.debug(TAG,"Program is found in updated list.  Updating program with url: " + watchNextProgram.getIntentUri().toString());
                    WatchNextProgram updatedProgram = buildWatchNextProgram(item, watchNextProgram);
                    // The update targets the row by provider id, and the content values come from
                    // the seeded builder.
                    int rows = getApplicationContext().getContentResolver().update(TvContractCompat.buildWatchNextProgramUri(watchNextProgram.getId()),
                            updatedProgram.toContentValues(), null, null);

                    // A zero count only logs. The key is still removed below, so the item won't be
                    // inserted again as a new row.
                    if (rows < 1) {
                        Logger.debug(TAG,"Could not update program with id: " + watchNextProgram.getIntentUri().toString());
                    } else {
                        Logger.debug(TAG,"Updated WatchNextProgram: " + updatedProgram.toString());
                    }

                    // Remove element from list, so we know the element has been handled.
                    updatedPrograms.remove(canonicalId);
                } else {

                    // Keep program if it's from the Home Screen Channel row.
                    if (canonicalId.indexOf(PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL) == 0) {
                        // Keep program
                        Logger.debug(TAG,"Program is not found in updated list.  Program was added from the Home Screen Channel. Keeping program with url: " + watchNextProgram.getIntentUri().toString());
                        continue;
                    } else {

                        Logger.debug(TAG,"Program is not found in updated list.  Deleting program with url: " + watchNextProgram.getIntentUri().toString());

                        // Removes the row locally only. The server already omitted it from the
                        // fetched list.
                        deleteProgramFromChannel(id);
                    }
                }
            }

            // Add new programs that weren't already there
            if (updatedPrograms.size() > 0) {
                Logger.debug(TAG,"Adding new programs found in the updated programs");
                // Only keys that matched no existing row reach this point, so no duplicate rows
                // are created.
                addPrograms(updatedPrograms);
            }
        } catch (Exception ex) {
            // An exception anywhere in the loop also skips the add step for that run.
            Logger.error(TAG,"Exception in updatePrograms() ");
            ex.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Syncs the Watch Next programs with the server, or deletes the program given in the input data.
     */
    @Override
    public ListenableWorker.Result doWork() {

        // Log the current time of the job.
        String timestamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
        Logger.debug(TAG,"doWork TIME_STAMP: " + timestamp);

        // Defaults to -1 when the input data has no id, which selects the sync path instead of a
        // single deletion.
        long idToDelete = getInputData().getLong(DELETE_CANONICAL_ID_ARG, -1L);
        Logger.debug(TAG,"idToDelete: " + idToDelete);

        if (idToDelete == -1) {

            mUserData.reload();
            if (mUserData.isSignedIn()) {
                Logger.debug(TAG,"User Signed In");

                // Non-browsable rows are removed before fetching, so their server deletes are sent
                // before the new list is requested.
                removeChannelNonBrowsablePrograms();

                ServerClient serverClient = new ServerClient(getApplicationContext());
                HashMap<String, WatchNextItem> updatedPrograms;
                // The response code and periodicity read below come from this fetch, so they must
                // be read after it.
                updatedPrograms = serverClient.fetchWatchNextItems(mUserData);
                // 304: server data is not modified
                if (serverClient.getResponseCode() != 304) {
                    // Update our programs to new ones, modify existing ones as needed.
                    updatePrograms(updatedPrograms);
                } else {
                    Logger.debug(TAG,"Server data is not modified, skip updating the programs");
                }
                // Set next execution time based on periodicity provided by server.
                long periodicityInSeconds = serverClient.getPeriodicityInSeconds();

                Logger.debug(TAG,"periodicityInSeconds: " + periodicityInSeconds);

                // Raises any server interval below 900 seconds (15 minutes) to 900. For example,
                // 300 becomes 900, while 3600 is passed through unchanged. The same value is given
                // for both scheduling arguments.
                if (periodicityInSeconds < 900L) {
                    Logger.debug(TAG,"Using default periodicity for the next Watch Next Periodic request.");
                    periodicityInSeconds = 900L;
                }

                // Schedule the next request with the new period
                ChannelNotificationReceiver.scheduleWatchNextWork(getApplicationContext(),
                        periodicityInSeconds, periodicityInSeconds);
            } else {
                // Signed-out runs don't reschedule here; only the signed-in path calls
                // scheduleWatchNextWork.
                Logger.debug(TAG,"User Not Signed In");
                // Remove all the Watch Next items if the user isn't signed in
                clearAllWatchNextPrograms();
            }
        } else  {
            // This path skips the sign-in reload and the rescheduling and only removes the given
            // row.
            deleteProgram(idToDelete);
        }

        // Success is returned on every path, including ones where a step logged an error, so
        // WorkManager won't retry this run.
        return ListenableWorker.Result.success();
    }


}
