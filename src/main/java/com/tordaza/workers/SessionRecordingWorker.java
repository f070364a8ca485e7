/*
 * WorkManager worker that wires up the recording service and then releases operations queued in
 * SdkInitializer. doWork lowers the thread priority, runs initRecorder, calls
 * SdkInitializer.markReady and logs a start marker. Any exception makes doWork ask WorkManager to
 * retry the job. initRecorder gives RecordingService the application and its context and starts
 * the service's background thread if it exists and is not alive. It also assigns the shared
 * CaptureManager, creating one only when none exists.
 */
package com.tordaza.workers;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tordaza.ErrorFormatter;
import com.tordaza.logging.LoggerManager;
import com.tordaza.services.recording.CaptureManager;
import com.tordaza.services.recording.MainThreadHandler;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.ActivityUtils;
import com.tordaza.utilities.LoggingUtils;
import com.tordaza.utilities.SdkHelper;
import com.tordaza.utilities.SdkInitializer;
import com.tordaza.utilities.SdkLogger;

import java.util.logging.Level;

public class SessionRecordingWorker extends Worker {

    public SessionRecordingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        try {
            // Applies to the WorkManager thread running this job, not to the app's main thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            initRecorder();
            // Called after initRecorder, so queued operations find the recorder set up; if
            // initRecorder throws, markReady is skipped and the job is retried.
            SdkInitializer.markReady();
            logSessionStart();
            return Result.success();
        } catch (Exception e) {
            LoggerManager.getInstance().e(
                LoggingUtils.UE_LOG_TAG,
                LoggingUtils.getInstance().createMessage(getClass().getSimpleName(),
                    LoggingUtils.getInstance().getStackTrace(e))
            );
            SdkLogger.logger.log(Level.INFO, ErrorFormatter.appendMessage(e, new StringBuilder("SRWF")));
            // Retry lets WorkManager run the job again later with backoff, so readiness is reached
            // on a later attempt.
            return Result.retry();
        }
    }

    public final void initRecorder() {
        try {
            RecordingService recorderInstance = RecordingService.getInstance();
            Application application = (Application) this.getApplicationContext();
            recorderInstance.application = application;

            // The later fallbacks apply only when the application is null: first the running
            // activity's context, then the one SdkHelper holds.
            if (application != null) {
                recorderInstance.appContext = application.getApplicationContext();
            } else if (ActivityUtils.getRunningActivity() != null) {
                recorderInstance.appContext = ActivityUtils.getRunningActivity().getApplicationContext();
            } else {
                recorderInstance.appContext = SdkHelper.getContext();
            }

            Thread backgroundThread = RecordingService.backgroundThread;
            // Starts the service's thread only when it exists and is not running; a null thread is
            // left alone.
            if (backgroundThread != null && !backgroundThread.isAlive()) {
                RecordingService.backgroundThread.start();
            }

            // Built on every call but used only when a new CaptureManager has to be created.
            MainThreadHandler callback = new MainThreadHandler(recorderInstance);
            if (CaptureManager.instance == null) {
                synchronized (CaptureManager.class) {
                    if (CaptureManager.instance == null) {
                        CaptureManager.instance = new CaptureManager(callback);
                    }
                }
            }
            recorderInstance.captureManager = CaptureManager.instance;
        } catch (Exception e) {
            SdkLogger.logger.log(Level.INFO, ErrorFormatter.appendMessage(e, new StringBuilder("ICEM")));
            // Rethrown so doWork's catch logs it again and returns retry.
            throw e;
        }
    }


    public final void logSessionStart() {
        try {
            LoggerManager.getInstance().i(
                LoggingUtils.UE_LOG_TAG,
                LoggingUtils.getInstance().createMessage(getClass().getSimpleName(), "ES")
            );
            SdkLogger.logger.log(Level.INFO, "ES");
        } catch (Exception e) {
            SdkLogger.logger.log(Level.INFO, ErrorFormatter.appendMessage(e, new StringBuilder("IPSE")));
            // Rethrown so a logging failure also turns the run into a retry.
            throw e;
        }
    }
}
