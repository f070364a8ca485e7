/*
 * Holds operations back until the SDK is marked ready, then runs them. runWhenReady runs a task at
 * once when the ready flag is set; otherwise it queues the task under pendingLock. markReady flips
 * the flag once, copies and clears the queue under the same lock, and runs the copy outside it.
 * The recheck in runWhenReady and the drain in markReady both hold pendingLock, so a task queued
 * before the flip is drained, and one arriving after it runs inline. Task exceptions are logged
 * and swallowed, so one failing task does not stop the others.
 */
package com.tordaza.utilities;

import com.tordaza.ErrorFormatter;
import com.tordaza.logging.LoggerManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public abstract class SdkInitializer {

    /**
     * Goes from false to true only through markReady's compareAndSet and is never reset in this
     * class.
     */
    public static final AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Guards pendingOperations; every read and write of the list in this class happens while
     * holding it.
     */
    public static final Object pendingLock = new Object();
    public static final ArrayList<Runnable> pendingOperations = new ArrayList<>();

    public static final AtomicBoolean initStarted = new AtomicBoolean(false);

    public static void markReady() {
        // Only the first call passes this check, so queued tasks are drained at most once, on the
        // thread that calls markReady.
        if (ready.compareAndSet(false, true)) {
            SdkLogger.logger.log(Level.INFO, "UESDKInitializer: SDK marked as ready, executing pending operations");

            ArrayList<Runnable> toExecute;

            synchronized (pendingLock) {
                if (pendingOperations.isEmpty()) {
                    SdkLogger.logger.log(Level.INFO, "UESDKInitializer: No pending operations to execute");
                    return;
                }

                // Copying and clearing under the lock lets the tasks run without holding it, so
                // other threads calling runWhenReady are not blocked while they run.
                toExecute = new ArrayList<>(pendingOperations);
                pendingOperations.clear();

                SdkLogger.logger.log(Level.INFO, "UESDKInitializer: Executing " + toExecute.size() + " pending operations");
            }

            // Tasks run in the order they were queued. With three tasks the log reads 1/3, 2/3,
            // 3/3, and a failure at the second is logged as operation 2 before the third runs.
            for (int i = 0; i < toExecute.size(); i++) {
                try {
                    toExecute.get(i).run();
                    SdkLogger.logger.log(Level.FINE, "UESDKInitializer: Executed pending operation " + (i + 1) + "/" + toExecute.size());
                } catch (Exception e) {
                    LoggerManager.getInstance().e(
                        LoggingUtils.UE_LOG_TAG,
                        LoggingUtils.getInstance().createMessage("UESDKInitializer",
                            "ERROR: Pending operation " + (i + 1) + " failed: " + e.getMessage())
                    );
                    SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.appendMessage(e,
                        new StringBuilder("UESDKInitializer: Error executing pending operation ").append(i + 1).append(": ")));
                    e.printStackTrace();
                }
            }

            SdkLogger.logger.log(Level.INFO, "UESDKInitializer: Completed executing all pending operations");
        }
    }

    public static void runWhenReady(Runnable runnable) {
        com.tordaza.LogHelper.log("UESDKInitializer", "\u2192 ensureSDKReady() ENTRY",
            LoggerManager.getInstance(), LoggingUtils.UE_LOG_TAG);

        // A null task is logged and dropped, never queued.
        if (runnable == null) {
            LoggerManager.getInstance().e(
                LoggingUtils.UE_LOG_TAG,
                LoggingUtils.getInstance().createMessage("UESDKInitializer",
                    "ERROR: Null operation passed to ensureSDKReady")
            );
            SdkLogger.logger.log(Level.WARNING, "UESDKInitializer: Null operation passed to ensureSDKReady");
            return;
        }

        // Lock-free fast path; once ready is set, no task waits on pendingLock.
        if (ready.get()) {
            LoggerManager.getInstance().d(
                LoggingUtils.UE_LOG_TAG,
                LoggingUtils.getInstance().createMessage("UESDKInitializer",
                    "SDK ready - executing operation immediately")
            );
            try {
                runnable.run();
            } catch (Exception e) {
                SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.appendMessage(e,
                    new StringBuilder("UESDKInitializer: Error executing immediate operation: ")));
                LoggerManager.getInstance().e(
                    LoggingUtils.UE_LOG_TAG,
                    LoggingUtils.getInstance().createMessage("UESDKInitializer",
                        "CRITICAL ERROR: Failed to execute recording operation: " + e.getMessage())
                );
                e.printStackTrace();
            }
            return;
        }

        LoggerManager.getInstance().w(
            LoggingUtils.UE_LOG_TAG,
            LoggingUtils.getInstance().createMessage("UESDKInitializer",
                "SDK not ready - queuing recording operation")
        );

        synchronized (pendingLock) {
            // The SDK may have become ready while waiting for the lock
            if (ready.get()) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    SdkLogger.logger.log(Level.SEVERE, "UESDKInitializer: Error executing immediate operation (double-check): " + e.getMessage());
                    LoggerManager.getInstance().e(
                        LoggingUtils.UE_LOG_TAG,
                        LoggingUtils.getInstance().createMessage("UESDKInitializer",
                            "CRITICAL ERROR: Failed to execute recording operation (double-check): " + e.getMessage())
                    );
                    e.printStackTrace();
                }
            } else {
                // Adding under the lock that markReady drains under means this task is picked up
                // by that drain even if the flag flips right after the recheck.
                pendingOperations.add(runnable);
                SdkLogger.logger.log(Level.INFO, "UESDKInitializer: Operation queued, total pending: " + pendingOperations.size());
            }
        }
    }
}
