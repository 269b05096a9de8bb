/*
 * Schedules the background workers that refresh the home screen channel and the watch-next list.
 * onReceive maps TV provider and system broadcasts to WorkManager calls. Channel setup and boot
 * start 15-minute periodic work, and a user removing a program queues a one-time delete for its
 * id. Screen on restarts the periodic work and screen off cancels it by tag. Periodic work is
 * enqueued under fixed unique names with REPLACE and is skipped while the device is not
 * interactive.
 */
package com.apple.atve.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvContract;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class LunaChannelNotificationReceiver extends BroadcastReceiver
{
    private static final String TAG = "LunaChannelNotificationReceiver";

    /**
     * Seconds before the first run of newly scheduled periodic work.
     */
    public static final long DEFAULT_WORKER_START_DELAY_SEC = 5;
    /**
     * 15 * 60 = 900 seconds, one run every 15 minutes, which is also WorkManager's minimum
     * periodic interval.
     */
    public static final long DEFAULT_CHANNEL_REFRESH_PERIODIC_INTERVAL_SEC = 15 * 60;
    /**
     * Tags attached to the periodic requests so that the screen-off case can cancel them; the
     * one-time requests carry no tag.
     */
    public static final String BACKGROUND_HOME_SCREEN_TAG = "background_home_screen";
    public static final String BACKGROUND_WATCH_NEXT_TAG = "background_watch_next";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LunaChannelNotification", "Handling Channel Events");
        Bundle intentExtras = intent.getExtras();
        // The application context outlives this call, so it is the one given to registerReceiver
        // and WorkManager.
        Context appContext = context.getApplicationContext();
        switch (intent.getAction()) {
            // Only the home screen work is set up here; watch-next work starts on boot or screen
            // on.
            case TvContract.ACTION_INITIALIZE_PROGRAMS: {
                Log.d("LunaChannelNotification", "Handling ACTION_INITIALIZE_PROGRAMS event");
                setupHomeScreenChannelPeriodicRequest(context, DEFAULT_WORKER_START_DELAY_SEC, DEFAULT_CHANNEL_REFRESH_PERIODIC_INTERVAL_SEC);
                break;
            }
            case Intent.ACTION_BOOT_COMPLETED: {
                Log.d("LunaChannelNotification", "Handling ACTION_BOOT_COMPLETED event");
                setupWatchNextPeriodicRequest(context, DEFAULT_WORKER_START_DELAY_SEC, DEFAULT_CHANNEL_REFRESH_PERIODIC_INTERVAL_SEC);
                setupHomeScreenChannelPeriodicRequest(context, DEFAULT_WORKER_START_DELAY_SEC, DEFAULT_CHANNEL_REFRESH_PERIODIC_INTERVAL_SEC);
                // Screen on and off reach this receiver only through this runtime registration,
                // since the platform delivers those broadcasts only to receivers registered in
                // code.
                registerScreenEvents(appContext);
                break;
            }

            case TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED: {
                // The removed program's id becomes the worker's only input, stored as a long.
                long previewProgramId = intentExtras.getLong(TvContract.EXTRA_PREVIEW_PROGRAM_ID);
                Log.d("LunaChannelNotification", "Handling ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED event");
                Log.d("LunaChannelNotification", "ProgramID ("+previewProgramId+") : Deleted by user");

                Data inputData = new Data.Builder()
                    .putLong("", previewProgramId)
                    .build();
                WorkRequest homeScreenProgramDeleteOneTimeWorkRequest = new OneTimeWorkRequest.Builder(LunaHomeScreenChannelWorker.class)
                    .setInputData(inputData)
                    .build();
                // Plain enqueue: each removal adds its own request, with no network constraint.
                WorkManager.getInstance(appContext).enqueue(homeScreenProgramDeleteOneTimeWorkRequest);
                break;
            }
            case TvContract.ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED: {
                long watchNextProgramId = intentExtras.getLong(TvContract.EXTRA_WATCH_NEXT_PROGRAM_ID);
                Log.d("LunaChannelNotification", "Handling ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED event");
                Log.d("LunaChannelNotification", "Program id to delete:"+watchNextProgramId);

                Data inputData = new Data.Builder()
                    .putLong("", watchNextProgramId)
                    .build();
                WorkRequest watchNextProgramDeleteOneTimeWorkRequest = new OneTimeWorkRequest.Builder(LunaWatchNextChannelWorker.class)
                    .setInputData(inputData)
                    .build();
                WorkManager.getInstance(appContext).enqueue(watchNextProgramDeleteOneTimeWorkRequest);
                break;
            }
            // REPLACE in the setup methods swaps any existing periodic work for a new request, so
            // repeated screen-on events do not stack requests; the first run comes 5 seconds
            // later.
            case Intent.ACTION_SCREEN_ON: {
                Log.d("LunaChannelNotificationReceiver",
                    "Handling ACTION_SCREEN_ON event. Setting Up Background work so that" +
                        " we always have latest status as reflected on our Server side.");
                setupWatchNextPeriodicRequest(context, DEFAULT_WORKER_START_DELAY_SEC, DEFAULT_CHANNEL_REFRESH_PERIODIC_INTERVAL_SEC);
                setupHomeScreenChannelPeriodicRequest(context, DEFAULT_WORKER_START_DELAY_SEC, DEFAULT_CHANNEL_REFRESH_PERIODIC_INTERVAL_SEC);
                break;
            }
            case Intent.ACTION_SCREEN_OFF: {
                Log.d("LunaChannelNotificationReceiver",
                    "Handling ACTION_SCREEN_OFF event, CANCEL PlayNext and HomeScreen WorkRequests");
                // Cancels every request carrying these tags; the untagged one-time delete and
                // refresh requests keep running.
                WorkManager.getInstance(appContext).cancelAllWorkByTag(BACKGROUND_HOME_SCREEN_TAG);
                WorkManager.getInstance(appContext).cancelAllWorkByTag(BACKGROUND_WATCH_NEXT_TAG);
                break;
            }
            default:
                break;
        }
    }

    public void registerScreenEvents(Context appContext) {
        Log.d("LunaChannelNotificationReceiver", "Registering Screen Events");
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        appContext.registerReceiver(this, screenStateFilter);
    }

    /**
     * Not interactive means the screen is off or the device is asleep, and the periodic setup
     * methods then skip scheduling.
     */
    private static boolean userIsInactive(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return !pm.isInteractive();
    }

    /**
     * Schedules a home screen refresh every refreshInterval seconds with a network connection
     * required and the first run after startDelaySec. A failed run is retried after 10 s, then 20
     * s, 30 s and so on, under linear backoff.
     */
    public static void setupHomeScreenChannelPeriodicRequest(Context context, long startDelaySec, long refreshInterval) {
        Log.d("LunaChannelNotificationReceiver", "setupHomeScreenChannelPeriodicRequest");
        if (userIsInactive(context)) {
            Log.d("LunaChannelNotificationReceiver", "User is not active. Ignoring HomeScreen Periodic Request");
            return;
        }
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        PeriodicWorkRequest homeScreenWorker = new PeriodicWorkRequest.Builder(LunaHomeScreenChannelWorker.class,
            refreshInterval, TimeUnit.SECONDS)
            .addTag(BACKGROUND_HOME_SCREEN_TAG)
            .setConstraints(constraints)
            .setInitialDelay(startDelaySec, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
            .build();
        // The unique name "HomeScreen" with REPLACE keeps at most one such periodic request; a new
        // call cancels the old one and restarts the initial delay.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork("HomeScreen",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        homeScreenWorker);
        Log.d("LunaChannelNotificationReceiver", "Successfully added a HomeScreen request with periodicity " + refreshInterval + " and initial delay of " + startDelaySec);
    }

    /**
     * Same schedule as the home screen request, for the watch-next worker under the unique name
     * "WatchNext".
     */
    public static void setupWatchNextPeriodicRequest(Context context, long startDelaySec, long refreshInterval) {
        Log.d("LunaChannelNotificationReceiver", "setupWatchNextPeriodicRequest");
        if (userIsInactive(context)) {
            Log.d("LunaChannelNotificationReceiver", "User is not active. Ignoring WatchNext Periodic Request");
            return;
        }
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        PeriodicWorkRequest watchNextWorker = new PeriodicWorkRequest.Builder(LunaWatchNextChannelWorker.class,
            refreshInterval, TimeUnit.SECONDS)
            .addTag(BACKGROUND_WATCH_NEXT_TAG)
            .setConstraints(constraints)
            .setInitialDelay(startDelaySec, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
            .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork("WatchNext", ExistingPeriodicWorkPolicy.REPLACE, watchNextWorker);
        Log.d("LunaChannelNotificationReceiver", "Successfully added a WatchNext request with periodicity " + refreshInterval + " and initial delay of " + startDelaySec);
    }

    /**
     * Runs the watch-next worker once as soon as WorkManager allows, with no network constraint,
     * no tag and no check for an inactive user; repeated calls each add a request.
     */
    public static void setupWatchNextOneTimeRequest(Context context) {
        WorkRequest watchNextWorker = new OneTimeWorkRequest.Builder(LunaWatchNextChannelWorker.class).build();
        WorkManager.getInstance(context).enqueue(watchNextWorker);
    }

    /**
     * The same one-time run, for the home screen worker.
     */
    public static void setupHomeScreenOneTimeRequest(Context context) {
        WorkRequest homeScreenWorker = new OneTimeWorkRequest.Builder(LunaHomeScreenChannelWorker.class).build();
        WorkManager.getInstance(context).enqueue(homeScreenWorker);
    }
}
