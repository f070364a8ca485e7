/*
 * Keeps at most one session in recordingSession, which is non-null only while recording.
 * startRecording and detachSession are synchronized and are the only places that set or clear it.
 * Every path that ends a session (stop, the inactivity and session timers, a crash or an ANR)
 * first detaches the session and then runs endSession on the single background task thread.
 * Because that thread takes tasks in order, events queued before an end are written before the
 * session is zipped. Crash and ANR endings also write a stack-trace log and record the error as
 * the last event.
 */
package com.tordaza.services.recording;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.tordaza.ErrorFormatter;
import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.database.DatabaseHelper;
import com.tordaza.external.displaycrawler.internal.SpyRegistry;
import com.tordaza.interfaces.recording.CrashListener;
import com.tordaza.interfaces.recording.RecordingOptions;
import com.tordaza.models.ondemand.SessionData;
import com.tordaza.models.ondemand.SessionType;
import com.tordaza.models.recording.RecordingLifecycle;
import com.tordaza.models.recording.RecordingSession;
import com.tordaza.models.recording.ScreenState;
import com.tordaza.models.recording.enums.EventSource;
import com.tordaza.models.recording.enums.EventType;
import com.tordaza.models.recording.enums.SessionState;
import com.tordaza.networkmodels.config.RecordingConfig;
import com.tordaza.networkmodels.eventcaptured.CapturedEvent;
import com.tordaza.networkmodels.eventcaptured.EventUploadPayload;
import com.tordaza.networkmodels.tasklist.AppConfig;
import com.tordaza.networkmodels.upload.DeviceInfo;
import com.tordaza.services.UploadScheduler;
import com.tordaza.utilities.ActivityUtils;
import com.tordaza.utilities.Constants;
import com.tordaza.utilities.LoggingUtils;
import com.tordaza.utilities.SdkHelper;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SettingsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Joins the recording jobs: starts a session (its folder, the activity tracking, the window spy,
 * the capture timer and crash capture), records each event in the session's rows on its own task
 * thread, and ends the session on stop, inactivity, the session timer, a crash or an ANR by packing
 * it as "<session key>.zip" and handing it to the upload.
 */
public final class RecordingService implements CrashListener {

    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * object visible to other threads.
     */
    public static volatile RecordingService instance;

    /**
     * Runs executeTask's tasks one at a time in order; the session worker starts it.
     */
    public static final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * This one static thread serves every caller; it is started lazily by executeTask, not when
     * the class loads.
     */
    public static final Thread backgroundThread = new Thread(RecordingService::runTasks, "ue_rec_bg");

    static {
        // A daemon thread, so a thread blocked in take() never keeps the process alive.
        backgroundThread.setDaemon(true);
    }

    public volatile Application application;
    public volatile Context appContext;
    public volatile CaptureManager captureManager;
    public volatile MaskLocationProvider maskLocationProvider;
    public volatile ScreenState screenState;
    public volatile RecordingLifecycle activityTracker;
    public ActivityRefreshTimer refreshTimer;
    public boolean refreshTimerRunning;
    public volatile boolean sessionTimerFinished;
    /**
     * Set by startRecording and cleared by detachSession; other threads read it without the lock,
     * which volatile makes safe.
     */
    public volatile RecordingSession recordingSession;
    public volatile DatabaseHelper databaseHelper;
    /**
     * The default handler in place before this one; crashes are handed on to it after the session
     * ends.
     */
    public Thread.UncaughtExceptionHandler previousHandler;
    public ANRWatchDog anrWatchDog;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static RecordingService getInstance() {
        if (instance == null) {
            synchronized (RecordingService.class) {
                if (instance == null) {
                    instance = new RecordingService();
                }
            }
        }
        return instance;
    }

    /**
     * The handler to install as the default one. The default handler that the first install
     * replaces, whoever makes it, is kept as the previous handler.
     */
    public static CrashListener getExceptionHandler() {
        RecordingService service = getInstance();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping this instance keeps a reinstall on a later session from making the handler call
        // itself, and the null check keeps only the first handler found.
        if (current != service && service.previousHandler == null) {
            service.previousHandler = current;
        }
        return service;
    }

    public static void runTasks() {
        while (true) {
            try {
                // take() blocks until a task arrives; a task that throws is logged and the loop
                // carries on, while an interrupt ends the thread.
                taskQueue.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("RS task : ")));
            }
        }
    }

    public void executeTask(Runnable task) {
        // Locking on the thread stops two callers from both seeing it not alive and both calling
        // start, which throws on a second call.
        synchronized (backgroundThread) {
            if (!backgroundThread.isAlive()) {
                backgroundThread.start();
            }
        }
        // The queue is unbounded, so add never blocks the caller.
        taskQueue.add(task);
    }

    public boolean isRecordingActive() {
        return recordingSession != null;
    }

    public Context context() {
        // appContext stays null until the first startRecording.
        return appContext != null ? appContext : SdkHelper.getContext();
    }

    /**
     * Does nothing while a session is recording or after the user opted out.
     */
    public synchronized void startRecording() {
        Context context = context();
        // The opt-out flag is read from preferences on every start, not cached.
        if (recordingSession != null || SettingsUtils.getPreferences(context).getBoolean("optOut", false)) {
            return;
        }
        appContext = context.getApplicationContext();
        if (application == null) {
            application = (Application) appContext;
        }
        // A new UUID is set before getSessionKey is called; the key then serves as the session's
        // folder, user id and zip base name.
        Constants.sessionId = UUID.randomUUID().toString();
        String sessionKey = Constants.getSessionKey(appContext);
        // The frames folder is created up front so that CaptureTask can write into it.
        new File(sessionKey, "uesc").mkdirs();

        RecordingSession session = new RecordingSession();
        session.sessionId = Constants.sessionId;
        session.userId = sessionKey;
        session.directoryPath = sessionKey;
        session.previousScreen = sessionKey;
        session.startTime = System.currentTimeMillis();
        session.state = SessionState.RECORDING;
        session.isRecordingEnabled = true;
        session.osVersion = Build.VERSION.RELEASE;
        session.deviceModel = Build.MODEL;
        session.deviceInfo = new DeviceInfo().collectDeviceInfo(appContext);
        databaseHelper = new DatabaseHelper(appContext);
        // Published only after every field is set, so a thread that sees the session non-null
        // through the volatile field sees it filled.
        recordingSession = session;
        sessionTimerFinished = false;
        SettingsUtils.setSessionTimestamp(appContext, session.startTime);
        LoggingUtils.getInstance().setAppSessionId(session.sessionId);

        if (screenState == null) {
            screenState = new ScreenState();
        }
        // Clearing the name stops the new session from inheriting the last session's screen; the
        // running activity is held only weakly.
        ScreenState.currentScreenName = null;
        Activity running = ActivityUtils.getRunningActivity();
        if (running != null) {
            ScreenState.activityRef = new WeakReference<>(running);
        }
        // Reading the registry installs the window spy that the capture task reads.
        SpyRegistry.windowManagerSpy.getClass();
        installCrashCapture();
        final RecordingLifecycle lifecycle = new RecordingLifecycle(this);
        activityTracker = lifecycle;
        application.registerActivityLifecycleCallbacks(lifecycle);
        // Posted to the main thread; if the session stops or restarts before the post runs,
        // activityTracker no longer matches, and the timers are not started.
        runOnMain(() -> {
            if (activityTracker != lifecycle) return;
            lifecycle.startTimers();
            Activity current = ScreenState.getActivity();
            if (current != null) {
                lifecycle.wrap(current);
            }
        });
        // With no capture manager set, the session records events but no frames.
        if (captureManager != null) {
            captureManager.start(appContext);
        }
    }

    /**
     * Ends the session on the task thread, after every event recorded before it.
     */
    public void stopRecording() {
        // Detaching happens at once, so recordEvent drops any later event; the end is queued
        // behind the events already waiting.
        final RecordingSession session = detachSession();
        if (session != null) {
            session.isEnded = true;
            executeTask(() -> endSession(session, SessionType.NORMAL));
        }
    }

    /**
     * Stops everything that feeds the current session and returns it; null when none is recording.
     */
    public synchronized RecordingSession detachSession() {
        RecordingSession session = recordingSession;
        if (session == null) return null;
        recordingSession = null;
        session.state = SessionState.ENDED;
        session.endTime = System.currentTimeMillis();
        // For example, a start of 1000 and an end of 61000 give a duration of 60000 ms.
        session.durationMs = session.endTime - session.startTime;
        if (captureManager != null) {
            captureManager.stop();
        }
        final RecordingLifecycle lifecycle = activityTracker;
        activityTracker = null;
        if (lifecycle != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycle);
            // Cancelling the timers is sent to the main thread, where startRecording started them.
            runOnMain(lifecycle::cancelTimers);
        }
        if (anrWatchDog != null) {
            // Interrupting stops the watchdog thread; nulling it lets the next session install a
            // new one.
            anrWatchDog.interrupt();
            anrWatchDog = null;
        }
        return session;
    }

    /**
     * Builds and stores the session's payload, zips its frames and payload as "<key><suffix>.zip",
     * writes its row, then uploads it, or keeps it when on-demand is on.
     */
    public void endSession(RecordingSession session, SessionType type) {
        Context context = appContext;
        try {
            String payload = new EventUploadPayload().buildEncryptedPayload(context, session);
            // The suffix keeps crash and ANR zips apart from normal ones: a user id "abc" ending
            // in a crash becomes "abc_cr.zip".
            String key = session.userId + (type == SessionType.CRASH ? "_cr" : type == SessionType.ANR ? "_ar" : "");
            File zip = new File(key + ".zip");
            zipSession(new File(session.directoryPath, "uesc"), payload, zip);
            // The folder is deleted only after zipping succeeds; if zipping throws, the folder
            // stays and the error is logged.
            com.tordaza.utilities.SessionUtils.deleteRecursively(new File(session.directoryPath));
            DatabaseHelper helper = new DatabaseHelper(context);
            helper.setSessionType(key, type.name());
            // The size is in KB, and dividing by a double keeps the fraction, so 2560 bytes gives
            // 2.5.
            helper.updateSessionData(new SessionData(SettingsUtils.getDeviceId(context), zip.length() / 1024.0, System.currentTimeMillis()), key);

            AppConfig appConfig = SettingsUtils.getAppConfig(context);
            // With on-demand on, each limit is applied only when it is positive; the expiry is in
            // days, so 7 becomes 604800000 ms.
            if (SettingsUtils.isOnDemandEnabled(context)) {
                RecordingConfig config = appConfig.getPlugSettings().getObservability().getAndroidConfig();
                if (config.getMaxOnDemandVisits() > 0) helper.discardExcessSessions(config.getMaxOnDemandVisits());
                if (config.getExpiryTimeOnDemand() > 0) helper.discardExpiredSessions(TimeUnit.DAYS.toMillis(config.getExpiryTimeOnDemand()));
                if (config.getMaxOnDemandStorage() > 0) helper.discardOverStorageLimit(config.getMaxOnDemandStorage() * 1024.0);
                if (config.isSendLocalSessions()) helper.createUploadRequests(context);
            } else if (type == SessionType.NORMAL) {
                UploadScheduler.uploadData(context, SdkHelper.buildUploadRequest(context), false);
            } else {
                helper.createUploadRequests(context);
            }
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("RS endSession : ")));
        }
    }

    public static void zipSession(File framesFolder, String payload, File zip) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // listFiles returns null when the folder is missing, and then the zip holds only the
            // payload.
            File[] frames = framesFolder.listFiles();
            if (frames != null) {
                for (File frame : frames) {
                    out.putNextEntry(new ZipEntry("uesc/" + frame.getName()));
                    try (FileInputStream in = new FileInputStream(frame)) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the file, and only the bytes actually read
                        // are written.
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    out.closeEntry();
                }
            }
            out.putNextEntry(new ZipEntry("payload"));
            // A null payload still writes an empty "payload" entry, so the entry is always
            // present.
            out.write((payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    public void recordEvent(CapturedEvent event) {
        DatabaseHelper helper = databaseHelper;
        // databaseHelper outlives a detached session, so the session check is what drops events
        // after a stop.
        if (recordingSession != null && helper != null) {
            helper.insertEvent(event);
        }
    }

    /**
     * options.name is the target label; the position and time are the event's own.
     */
    public void recordInputEvent(EventType eventType, String screenName, InputEvent inputEvent, RecordingOptions options) {
        long timestamp = System.currentTimeMillis();
        if (inputEvent != null) {
            // Converts the event's uptime clock into wall-clock time: with a wall time of 50000,
            // an uptime of 9000 and an event time of 8800, the result is 49800.
            timestamp -= SystemClock.uptimeMillis() - inputEvent.getEventTime();
        }
        CapturedEvent event = new CapturedEvent(eventType, EventSource.USER, timestamp, screenName);
        event.label = options == null ? "" : options.name;
        if (inputEvent instanceof MotionEvent) {
            // getX and getY are relative to the view that received the event.
            event.x = ((MotionEvent) inputEvent).getX();
            event.y = ((MotionEvent) inputEvent).getY();
        }
        recordEvent(event);
    }

    public void recordSwipeEvent(EventType eventType, MotionEvent startEvent, MotionEvent endEvent, String screenName) {
        // Uses the time of the call, not the times carried by the two MotionEvents.
        CapturedEvent event = new CapturedEvent(eventType, EventSource.USER, System.currentTimeMillis(), screenName);
        if (startEvent != null) {
            event.x = startEvent.getX();
            event.y = startEvent.getY();
        }
        if (endEvent != null) {
            event.endX = endEvent.getX();
            event.endY = endEvent.getY();
        }
        recordEvent(event);
    }

    public void recordScaleEvent(EventType eventType, String screenName, MotionEvent motionEvent) {
        // With null options, the label is empty.
        recordInputEvent(eventType, screenName, motionEvent, null);
    }

    /**
     * A tap on a view of a dialog window, seen by the capture task's touch listeners.
     */
    public void logTouchEvent(EventType eventType, String screenName, MotionEvent motionEvent, RecordingOptions options) {
        executeTask(() -> recordInputEvent(eventType, screenName, motionEvent, options));
    }

    /**
     * Records a screen event and makes it the current screen.
     */
    public void recordScreen(String screenName) {
        // The screen name is set at once on the caller's thread, and the time is taken now, so a
        // delay in the queue does not shift it.
        ScreenState.currentScreenName = screenName;
        long time = System.currentTimeMillis();
        executeTask(() -> recordEvent(new CapturedEvent(EventType.SCREEN, EventSource.SYSTEM, time, screenName)));
    }

    /**
     * A tap or the start of a swipe may change the screen, so the current activity is looked up
     * again once the refresh timer runs out. Runs on the main thread.
     */
    public void onTap() {
        // Only one refresh timer runs at a time; further taps are ignored while the flag is set.
        if (!refreshTimerRunning) {
            refreshTimerRunning = true;
            refreshTimer = new ActivityRefreshTimer(this);
            refreshTimer.start();
        }
    }

    public void onSwipeStarted() {
        onTap();
    }

    public void onInactivityTimeout() {
        stopRecording();
    }

    public void onSessionTimerFinished() {
        stopRecording();
    }

    /**
     * Crashes go to this handler while recording; the app's previous handler still runs after.
     * ANRWatchDog watches the main thread for as long as the session records.
     */
    public void installCrashCapture() {
        // The default handler is replaced on each start; getExceptionHandler keeps the earlier one
        // for chaining.
        Thread.setDefaultUncaughtExceptionHandler(getExceptionHandler());
        anrWatchDog = new ANRWatchDog();
        anrWatchDog.setANRListener(this);
        anrWatchDog.start();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // The previous handler runs in finally, so the app's own crash handling happens even
            // if ending the session fails.
            endWithError(SessionType.CRASH, throwable, "Crash Logs", ".log");
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }

    @Override
    public void onAppNotResponding(ANRError error) {
        // The ANR path passes nothing on, because no earlier listener is kept.
        endWithError(SessionType.ANR, error, "Anr Logs", "_A.log");
    }

    /**
     * Writes the stack trace as "<storage>/<folder>/<session name><suffix>", records it as the
     * session's last event and ends the session as that type, waiting for the end to finish.
     */
    public void endWithError(SessionType type, Throwable throwable, String folder, String suffix) {
        // With no session recording, no log file is written and no session ends.
        if (recordingSession == null) return;
        try {
            File logFolder = new File(Constants.getStorageDirectory(appContext), folder);
            logFolder.mkdirs();
            // The file is named from the last path segment of the user id plus the suffix, so
            // "abc" gives "abc.log" for a crash and "abc_A.log" for an ANR.
            try (PrintWriter writer = new PrintWriter(new File(logFolder, new File(recordingSession.userId).getName() + suffix), "UTF-8")) {
                throwable.printStackTrace(writer);
            }
            CapturedEvent event = new CapturedEvent(type == SessionType.CRASH ? EventType.EXCEPTION : EventType.ANR, EventSource.SYSTEM, System.currentTimeMillis(), ScreenState.currentScreenName);
            event.label = String.valueOf(throwable);
            // On the task queue, after the events queued before it.
            Runnable end = () -> {
                recordEvent(event);
                RecordingSession session = detachSession();
                if (session == null) return;
                session.errorMessage = String.valueOf(throwable);
                session.nextScreen = type == SessionType.CRASH ? "5" : "2";
                session.isForeground = type == SessionType.CRASH;
                session.isSynced = type == SessionType.ANR;
                endSession(session, type);
            };
            // On the task thread itself, the work runs inline; queuing it and waiting would block
            // until the timeout, since the queued task cannot start first.
            if (Thread.currentThread() == backgroundThread) {
                end.run();
            } else {
                CountDownLatch done = new CountDownLatch(1);
                executeTask(() -> {
                    end.run();
                    done.countDown();
                });
                // The calling thread waits up to 10 s, so that the zip and row are written before
                // the crash handler returns; after a timeout it goes on anyway.
                done.await(10, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("RS endWithError : ")));
        }
    }

    public void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline; otherwise it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
