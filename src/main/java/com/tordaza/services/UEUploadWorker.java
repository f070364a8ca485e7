/*
 * Runs queued upload jobs in the background and turns each outcome into a WorkManager result.
 * doWork reads the "action" string, sets the process-wide uncaught-exception handler, and hands
 * the input data to one of three upload routines. Each routine reads its own JSON key, parses it
 * with Gson and sends it through the VolleyNetworkManager singleton. Missing or empty input ends
 * in failure, so it is not retried. An exception thrown by the upload ends in retry, and
 * OutOfMemoryError ends in failure.
 */
package com.tordaza.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.tordaza.network.VolleyNetworkManager;
import com.tordaza.networkmodels.upload.UploadAction;
import com.tordaza.networkmodels.upload.UploadCrashOrAnrRequest;
import com.tordaza.networkmodels.upload.UploadRequest;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SettingsUtils;

import java.util.logging.Level;

public class UEUploadWorker extends Worker {
    public UEUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Takes the input data and manager as parameters and touches no worker state, so it can be
     * called without a worker instance.
     */
    public static Result uploadCrashData(Data inputData, VolleyNetworkManager uploadManager) {
        try {
            String uploadCrashData = inputData.getString("upload_crash_data");
            if (uploadCrashData == null) {
                return Result.failure();
            }

            // Gson returns null for empty input, and that case fails here; malformed JSON throws
            // JsonSyntaxException instead, which the outer catch turns into a retry.
            UploadCrashOrAnrRequest crashRequest = new Gson().fromJson(uploadCrashData, UploadCrashOrAnrRequest.class);
            if (crashRequest == null) {
                return Result.failure();
            }

            try {
                uploadManager.uploadCrash(crashRequest);
                return Result.success();
            } catch (Exception e) {
                SdkLogger.logger.log(Level.SEVERE, "Error while u c: " + e.getMessage());
                e.printStackTrace();
                return Result.retry();
            } catch (OutOfMemoryError e) {
                SdkLogger.logger.log(Level.SEVERE, "Error while u c: " + e.getMessage());
                e.printStackTrace();
                return Result.failure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after the outer catch has handled an exception thrown while reading or
        // parsing the input.
        return Result.retry();
    }

    /**
     * Follows the same steps and result rules as uploadCrashData, but reads the "upload_anr_data"
     * key and calls uploadAnr.
     */
    public static Result uploadAnrData(Data inputData, VolleyNetworkManager uploadManager) {
        try {
            String uploadAnrData = inputData.getString("upload_anr_data");
            if (uploadAnrData == null) {
                return Result.failure();
            }
            UploadCrashOrAnrRequest anrRequest = new Gson().fromJson(uploadAnrData, UploadCrashOrAnrRequest.class);
            if (anrRequest == null) {
                return Result.failure();
            }
            try {
                uploadManager.uploadAnr(anrRequest);
                return Result.success();
            } catch (Exception e) {
                SdkLogger.logger.log(Level.SEVERE, "Error while u a: " + e.getMessage());
                e.printStackTrace();
                return Result.retry();
            } catch (OutOfMemoryError e) {
                SdkLogger.logger.log(Level.SEVERE, "Error while u a: " + e.getMessage());
                e.printStackTrace();
                return Result.failure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.retry();
    }

    @NonNull
    @Override
    public final Result doWork() {
        try {
            Data inputData = getInputData();
            String action = inputData.getString("action");
            if (action == null) {
                return Result.failure();
            }
            VolleyNetworkManager uploadManager = VolleyNetworkManager.getInstance();
            // Installed on every run, before dispatch, so an exception left uncaught on any thread
            // in the process goes to RecordingService's handler.
            Thread.setDefaultUncaughtExceptionHandler(RecordingService.getExceptionHandler());
            // Actions are matched against the enum's toString text; an unknown action falls
            // through to failure below.
            if (action.equals(UploadAction.UPLOAD_DATA.toString())) {
                return uploadData(inputData, uploadManager);
            } else if (action.equals(UploadAction.UPLOAD_CRASH_DATA.toString())) {
               return uploadCrashData(inputData,uploadManager);
            } else if (action.equals(UploadAction.UPLOAD_ANR_DATA.toString())) {
                return uploadAnrData(inputData,uploadManager);
            }

            return Result.failure();
        }
        catch (Throwable tr) {
            SdkLogger.logger.log(Level.INFO, "SdkUploadWorker: " + tr.getClass().getSimpleName() + " in doWork: " + tr.getMessage());
            tr.printStackTrace();
            if (tr instanceof Exception) {
                return Result.retry();
            }
            else
                return Result.failure();

        }
    }
    /**
     * Unlike the other two routines, this is an instance method because it needs
     * getApplicationContext to reach the stored session start time.
     */
    public final Result uploadData(Data inputData, VolleyNetworkManager uploadManager) {
            try {
                String uploadData = inputData.getString("upload_data");
                if (uploadData == null) {
                    return Result.failure();
                }
                UploadRequest request = new Gson().fromJson(uploadData, UploadRequest.class);

                if (request == null) {
                    return Result.failure();
                }

                // Data that parses but fails isDataValid is not retried.
                if(!request.isDataValid()){
                    // invalid data fails outright instead of being retried
                    return Result.failure();
                }

                try {
                    uploadManager.uploadData(request);
                    // A missing "sst" reads as 0, which never clears anything. The stored value is
                    // cleared only when it still equals the job's value: job 1700 and stored 1700
                    // clears it, but stored 1800 from a later session is kept.
                    long jobSessionStart = inputData.getLong("sst", 0);
                    long storedSessionStart = SettingsUtils.getSessionStartTime(getApplicationContext());
                    if (jobSessionStart != 0 && storedSessionStart == jobSessionStart) {
                        SettingsUtils.clearSessionStartTime(getApplicationContext());
                    }
                    return Result.success();
                }
                catch (Exception e) {
                    SdkLogger.logger.log(Level.SEVERE, "Error while u z: " + e.getMessage());
                    e.printStackTrace();
                    return Result.retry();
                } catch (OutOfMemoryError e) {
                    SdkLogger.logger.log(Level.SEVERE, "Error while u z: " + e.getMessage());
                    e.printStackTrace();
                    return Result.failure();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return Result.retry();
    }


}
