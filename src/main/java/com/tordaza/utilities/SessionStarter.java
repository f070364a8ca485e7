/*
 * Starts session-recording work from a private background HandlerThread once the app process is in
 * the foreground, and stops it again. requestStart checks the process lifecycle; at STARTED or
 * above it calls scheduleWork, otherwise it only sets pendingStart. scheduleWork posts a task that
 * enqueues the one-time recording job and also the periodic one, either at once or 5 seconds later
 * depending on SettingsUtils.shouldDelayPeriodicWork. The periodic job is skipped while
 * retryScheduled is set, until stop clears it. stop cancels the jobs, resets the flags and quits
 * the thread, and the next obtainHandler builds a fresh one. The lock field guards thread and
 * handler, and the instance monitor guards the flags.
 */
package com.tordaza.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.WorkManager;

import com.tordaza.workers.SessionWorkScheduler;

public final class SessionStarter {

    /**
     * Created lazily by getInstance with double-checked locking; volatile, so a thread that reads
     * it as non-null sees a fully built object.
     */
    public static volatile SessionStarter instance;

    public HandlerThread thread;
    public Handler handler;
    /**
     * Guards thread and handler; ensureThread, obtainHandler and stop replace them only while
     * holding it.
     */
    public final Object lock = new Object();
    public volatile boolean pendingStart = false;
    public volatile boolean started = false;

    /**
     * Set once the periodic job is enqueued or its delayed enqueue is posted, so later starts skip
     * it. It is cleared by stop or when the delayed enqueue throws.
     */
    public volatile boolean retryScheduled = false;

    public SessionStarter() {
        ensureThread();
    }

    public static SessionStarter getInstance() {
        if (instance == null) {
            synchronized (SessionStarter.class) {
                if (instance == null) {
                    instance = new SessionStarter();
                }
            }
        }
        return instance;
    }

    public final synchronized void requestStart(Context context) {
        boolean atLeast;
        try {
            // ProcessLifecycleOwner reports the state of the whole app process; any exception
            // while reading it is treated as not started.
            atLeast = ProcessLifecycleOwner.get()
                    .getLifecycle()
                    .getCurrentState()
                    .isAtLeast(Lifecycle.State.STARTED);
        } catch (Exception ignored) {
            atLeast = false;
        }
        if (atLeast) {
            scheduleWork(context);
        } else {
            pendingStart = true;
        }
    }

    public final synchronized void stop(Context context) {
        try {
            Context app = context.getApplicationContext();

            try {
                WorkManager wm = WorkManager.getInstance(app);
                // Cancels by unique name and by tag, using the strings SessionWorkScheduler
                // enqueues with. A failure here is swallowed, so the flags and thread below are
                // still reset.
                wm.cancelUniqueWork("session_recording_periodic_work");
                wm.cancelUniqueWork("session_recording_immediate_work");
                wm.cancelAllWorkByTag("session_recording_periodic");
                wm.cancelAllWorkByTag("session_recording_immediate");
            } catch (Exception e) {
            }

            started = false;
            retryScheduled = false;

            synchronized (lock) {
                if (handler != null) {
                    // A null token removes every pending callback, including a delayed periodic
                    // enqueue that has not run yet.
                    handler.removeCallbacksAndMessages(null);
                }
                if (thread != null && thread.isAlive()) {
                    thread.quitSafely();
                }
                // A quitting thread can still be alive for a moment; its looper drops new posts.
                thread = null;
                handler = null;
            }
        } catch (Exception e) {
        }
    }

    public final void ensureThread() {
        synchronized (lock) {
            // A live thread is kept with its handler; a missing or finished one is replaced.
            if (thread != null && thread.isAlive()) return;
            thread = new HandlerThread("UEEventSessionStarter-BG");
            thread.start();
            // HandlerThread.getLooper waits until the started thread has prepared its looper, so
            // the handler gets a real looper.
            handler = new Handler(thread.getLooper());
        }
    }

    public final Handler obtainHandler() {
        synchronized (lock) {
            // After stop has nulled both fields, this builds a new thread; the lock is reentrant,
            // so ensureThread can take it again.
            if (thread == null || !thread.isAlive()) ensureThread();
            return handler;
        }
    }

    public final void scheduleWork(Context context) {
        try {
            // The posted tasks capture only the application context, not the caller's context.
            final Context app = context.getApplicationContext();
            Handler workHandler = obtainHandler();
            if (workHandler == null) return;

            workHandler.post(() -> {
                try {
                    // Enqueued on every scheduleWork; its REPLACE policy swaps out any earlier job
                    // of the same name.
                    SessionWorkScheduler.enqueueImmediateRecording(app);

                    // Uses the same monitor as requestStart and stop, so the flag updates here do
                    // not interleave with theirs.
                    synchronized (this) {
                        if (!SettingsUtils.shouldDelayPeriodicWork(app)) {
                            if (!retryScheduled) {
                                SessionWorkScheduler.enqueuePeriodicRecording(app);
                                retryScheduled = true;
                            }
                            pendingStart = false;
                            started = true;
                            return;
                        }

                        // Here the periodic job is delayed instead; the flag is set before
                        // posting, so a second call within the delay does not post another.
                        if (!retryScheduled) {
                            retryScheduled = true;

                            // Periodic work is enqueued after a short delay in this case
                            Handler delayHandler = obtainHandler();
                            if (delayHandler != null) {
                                // If stop runs within these 5000 ms, removeCallbacksAndMessages
                                // drops this task before it enqueues anything.
                                delayHandler.postDelayed(() -> {
                                    try {
                                        SessionWorkScheduler.enqueuePeriodicRecording(app);
                                    } catch (Exception e) {
                                        synchronized (SessionStarter.this) {
                                            // Lets a later scheduleWork try the periodic enqueue
                                            // again.
                                            retryScheduled = false;
                                        }
                                    }
                                }, 5000);
                            }
                        }

                        pendingStart = false;
                        started = true;
                    }
                } catch (Exception e) {
                    // Any failure in the posted task leaves started false, while pendingStart
                    // keeps its old value.
                    synchronized (SessionStarter.this) {
                        started = false;
                    }
                }
            });
        } catch (Exception e) {
            started = false;
        }
    }

}
