/*
 * Schedules two background channel refreshes as unique periodic WorkManager jobs that need a
 * connected network: one runs LunaHomeScreenChannelWorker and the other runs
 * LunaWatchNextChannelWorker. Both static methods do the same steps. They return early when the
 * device is not interactive, build a request from the given delay and period in seconds, and
 * enqueue it under a fixed unique name that replaces any earlier job with that name.
 */
package com.apple.atve.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.PowerManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import logging.Logger;

public abstract class ChannelNotificationReceiver extends BroadcastReceiver {

    public static void scheduleHomeScreenRequest(Context context, long initialDelayInS, long repeatPeriodInS) {
        Logger.debug("LunaChannelNotificationReceiver", "setupHomeScreenChannelPeriodicRequest");

        // Nothing is enqueued while the device is non-interactive, so any earlier job under the
        // same name is left as it was.
        if(isUserInactive(context)) {
            Logger.debug("LunaChannelNotificationReceiver", "User is not active. Ignoring HomeScreen Periodic Request");
            return;
        }

        final Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // The period is given in seconds, and WorkManager clamps periods below its 15-minute
        // minimum. With LINEAR backoff, a worker that asks to retry waits 10 s, then 20 s, then 30
        // s, and so on.
        PeriodicWorkRequest channelUpdateWork = new PeriodicWorkRequest.Builder(LunaHomeScreenChannelWorker.class, repeatPeriodInS, TimeUnit.SECONDS)
                .addTag("background_home_screen")
                .setConstraints(constraints)
                .setInitialDelay(initialDelayInS, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                .build();

        // REPLACE cancels any existing "HomeScreen" job and starts this one, so each call restarts
        // the initial delay.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork("HomeScreen", ExistingPeriodicWorkPolicy.REPLACE, channelUpdateWork);
        Logger.debug("LunaChannelNotificationReceiver", "Successfully added a HomeScreen request with periodicity "+ repeatPeriodInS + " and initial delay of "+initialDelayInS);
    }

    public static void scheduleWatchNextRequest(Context context, long initialDelayInS, long repeatPeriodInS) {
        Logger.debug("LunaChannelNotificationReceiver", "setupWatchNextPeriodicRequest");

        if(isUserInactive(context)) {
            Logger.debug("LunaChannelNotificationReceiver", "User is not active. Ignoring WatchNext Periodic Request");
            return;
        }

        final Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest channelUpdateWork = new PeriodicWorkRequest.Builder(LunaWatchNextChannelWorker.class, repeatPeriodInS, TimeUnit.SECONDS)
                .addTag("background_watch_next")
                .setConstraints(constraints)
                .setInitialDelay(initialDelayInS, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                .build();

        // Uses the same unique-name replacement as the home-screen job but under "WatchNext", so
        // neither job replaces the other.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork("WatchNext", ExistingPeriodicWorkPolicy.REPLACE, channelUpdateWork);
        Logger.debug("LunaChannelNotificationReceiver", "Successfully added a WatchNext request with periodicity "+ repeatPeriodInS + " and initial delay of "+initialDelayInS);
    }

    /**
     * True when PowerManager reports that the device is not interactive.
     */
    private static boolean isUserInactive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !pm.isInteractive();
    }
}
