/*
 * Runs a task on the Android main thread, inline when the caller is already on it, otherwise
 * posted through the implementer's handler, logging instead of throwing any exception.
 */
package com.tordaza.utilities;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public interface MainThreadRunner {

    Handler getHandler();

    default void runOnMain(Runnable runnable) {
        // Compares the current thread with the main looper's thread, so a task from the main
        // thread runs before this method returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runSafely(runnable);
        } else {
            getHandler().post(() -> runSafely(runnable));
        }
    }

    static void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            Log.println(Log.INFO, "x", e.getMessage() + '\n' + Log.getStackTraceString(e));
        }
    }
}
