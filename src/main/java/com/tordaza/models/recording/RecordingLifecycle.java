package com.tordaza.models.recording;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Window;

import com.tordaza.networkmodels.tasklist.AppConfig;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.SettingsUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Follows the app's activities while recording: each resumed activity becomes the current screen
 * and gets its window callback wrapped once in a UEWindowCallback. It also owns the session timer
 * and the inactivity timer that every input restarts. Timers are created on the main thread.
 */
public final class RecordingLifecycle implements Application.ActivityLifecycleCallbacks {

    public final RecordingService recordingService;
    public final ReentrantLock inactivityTimerLock = new ReentrantLock();
    public final ReentrantLock sessionTimerLock = new ReentrantLock();
    public InactivityTimer inactivityTimer;
    public RecordingTickTimer sessionTimer;
    public long sessionTimeLeft;

    public RecordingLifecycle(RecordingService recordingService) {
        this.recordingService = recordingService;
    }

    /**
     * The session ends after AppConfig.TIMEOUT, or after the config's user_inactivity_pause
     * seconds without input when that is set.
     */
    public void startTimers() {
        sessionTimeLeft = AppConfig.TIMEOUT;
        sessionTimer = new RecordingTickTimer(this, AppConfig.TIMEOUT);
        sessionTimer.start();
        AppConfig appConfig = SettingsUtils.getAppConfig(recordingService.appContext);
        int pause = appConfig != null && appConfig.isValidAndroidSettingsPresent()
                ? appConfig.getPlugSettings().getObservability().getAndroidConfig().getUserInactivityPause() : 0;
        if (pause > 0) {
            inactivityTimer = new InactivityTimer(this, pause * 1000L, 1000);
            inactivityTimer.start();
        }
    }

    public void cancelTimers() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer = null;
        }
    }

    /**
     * A window wrapped for this session is left as it is, so input is recorded once; one wrapped
     * for an earlier session is wrapped again around the app's own callback, with this session's
     * inactivity timer.
     */
    public void wrap(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) return;
        Window.Callback callback = window.getCallback();
        if (callback instanceof UEWindowCallback) {
            if (((UEWindowCallback) callback).inactivityTimer == inactivityTimer) return;
            callback = ((UEWindowCallback) callback).wrappedCallback;
        }
        window.setCallback(new UEWindowCallback(callback, activity, recordingService, inactivityTimer));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ScreenState.activityRef = new WeakReference<>(activity);
        ScreenState.transitioning = false;
        if (recordingService.isRecordingActive()) {
            wrap(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ScreenState.transitioning = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
