/*
 * Turns upload requests into background WorkManager jobs for UEUploadWorker. Each upload method
 * first stamps the request with the SDK version key, and crash and ANR requests also get the
 * device id. It then serializes the request to JSON with Gson and packs it into Data with an
 * action tag, before handing it to enqueueWork. Any failure in the three upload methods is logged
 * and swallowed.
 */
package com.tordaza.services;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.tordaza.TordaZa;
import com.tordaza.networkmodels.upload.UploadAction;
import com.tordaza.networkmodels.upload.UploadCrashOrAnrRequest;
import com.tordaza.networkmodels.upload.UploadRequest;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SettingsUtils;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public abstract class UploadScheduler {

    // ========== DATA UPLOAD ==========

    public static void uploadData(Context context, UploadRequest uploadRequest, boolean exception) {
        // A null request is dropped silently: nothing is queued or logged.
        if (uploadRequest == null) {
            return;
        }

        try {
            // Stamped before serialization so the key travels inside the JSON payload.
            uploadRequest.setVersionKey(TordaZa.getUeSdkAppVersionKey());

            String uploadRequestString = new Gson().toJson(uploadRequest);

            // The action string and a payload key tell the worker which job this is. Only data
            // uploads also carry the exception flag and sst, the session start time.
            // Data.Builder.build throws when the payload exceeds WorkManager's size limit, and the
            // catch below handles that.
            Data inputData = new Data.Builder()
                    .putString("action", UploadAction.UPLOAD_DATA.toString())
                    .putString("upload_data", uploadRequestString)
                    .putBoolean("exception", exception)
                    .putLong("sst", SettingsUtils.getSessionStartTime(context))
                    .build();

            // Runs after the JSON string is built, so nothing it changes on the request reaches
            // the queued payload.
            uploadRequest.requestFileSize();

            enqueueWork(context, inputData);

        } catch (Exception | Error e) {
            // Catching Error as well as Exception means even an OutOfMemoryError from serializing
            // a large request stays here. The upload is then lost rather than thrown to the
            // caller.
            SdkLogger.logger.log(Level.INFO, "UEUploadService: Error in uploadData - " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ========== CRASH UPLOAD ==========

    public static void uploadCrash(Context context, UploadCrashOrAnrRequest uploadRequest) {
        if (uploadRequest == null) {
            return;
        }

        try {
            uploadRequest.setVersionKey(TordaZa.getUeSdkAppVersionKey());
            // Unlike uploadData, crash and ANR requests also carry the device id from settings.
            uploadRequest.setDeviceId(SettingsUtils.getDeviceId(context));

            String uploadRequestString = new Gson().toJson(uploadRequest);

            Data inputData = new Data.Builder()
                    .putString("action", UploadAction.UPLOAD_CRASH_DATA.toString())
                    .putString("upload_crash_data", uploadRequestString)
                    .build();

            enqueueWork(context, inputData);

        } catch (Exception | Error e) {
            SdkLogger.logger.log(Level.INFO, "UEUploadService: Error in uploadCrash - " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ========== ANR UPLOAD ==========

    public static void uploadAnr(Context context, UploadCrashOrAnrRequest uploadRequest) {
        if (uploadRequest == null) {
            return;
        }

        try {
            uploadRequest.setVersionKey(TordaZa.getUeSdkAppVersionKey());
            uploadRequest.setDeviceId(SettingsUtils.getDeviceId(context));

            String uploadRequestString = new Gson().toJson(uploadRequest);

            Data inputData = new Data.Builder()
                    .putString("action", UploadAction.UPLOAD_ANR_DATA.toString())
                    .putString("upload_anr_data", uploadRequestString)
                    .build();

            enqueueWork(context, inputData);

        } catch (Exception | Error e) {
            SdkLogger.logger.log(Level.INFO, "UEUploadService: Error in uploadAnr - " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ========== WORKER HELPER ==========

    public static void enqueueWork(Context context, Data inputData) {
        // The job waits for any connected network. When the worker asks for a retry, exponential
        // backoff from 10000 ms gives waits of about 10 s, 20 s, 40 s and so on, up to
        // WorkManager's cap.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UEUploadWorker.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                .build();

        // Plain enqueue rather than unique work, so two calls with the same data queue two
        // independent jobs.
        WorkManager.getInstance(context).enqueue(workRequest);
    }
}
