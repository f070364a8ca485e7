/*
 * Enqueues the WorkManager jobs that run SessionRecordingWorker: a one-time job with no network
 * need and a periodic job that needs a connected network. Both use unique names, and their names
 * and tags match those SessionStarter.stop cancels by. Errors while building or enqueuing are
 * printed, not thrown.
 */
package com.tordaza.workers;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public abstract class SessionWorkScheduler {

    public static void enqueuePeriodicRecording(Context context) {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(false)
                    .build();

            // Repeats every 15 minutes with a 5-minute flex window, so each run falls in the last
            // 5 minutes of its period.
            PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(SessionRecordingWorker.class, 15L, TimeUnit.MINUTES, 5L, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag("session_recording_periodic")
                    .build();

            // KEEP leaves an existing job of this name and its schedule untouched, so repeated
            // calls do not restart the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "session_recording_periodic_work",
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodicWork
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void enqueueImmediateRecording(Context context) {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .setRequiresBatteryNotLow(false)
                    .build();

            OneTimeWorkRequest oneTimeWork = new OneTimeWorkRequest.Builder(SessionRecordingWorker.class)
                    .setConstraints(constraints)
                    .addTag("session_recording_immediate")
                    .build();

            // REPLACE cancels a pending or running job of this name and enqueues this one in its
            // place.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "session_recording_immediate_work",
                    ExistingWorkPolicy.REPLACE,
                    oneTimeWork
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
