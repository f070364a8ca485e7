package com.tordaza;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.tordaza.interfaces.recording.TordaZaListener;
import com.tordaza.models.recording.ScreenState;
import com.tordaza.network.VolleyNetworkManager;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.LoggingUtils;
import com.tordaza.utilities.SdkHelper;
import com.tordaza.utilities.SdkInitializer;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SessionStarter;
import com.tordaza.utilities.SettingsUtils;

import java.util.logging.Level;

/**
 * The library's public entry. A host app calls start once, typically from Application.onCreate
 * or its first activity; everything else runs by itself.
 */
public abstract class TordaZa {

    public static volatile String appVersionKey;
    public static volatile TordaZaListener listener;

    /**
     * The simple name of the activity on which the host named the current screen; that
     * activity's own name does not replace the host's name.
     */
    public static volatile String namedScreenActivity;

    /**
     * The host's name for that activity's screen; it is current again once a dialog over the
     * activity closes.
     */
    public static volatile String namedScreen;

    /**
     * Keeps the context and app key, starts detecting the network type, fetches the project config
     * (the cached copy stands when the server can't be reached) and the logging secret, has
     * WorkManager run the session worker once the app is in the foreground, and starts recording
     * as soon as that worker has made the library ready.
     * The listener, if given, is told on the main thread once recording has started.
     */
    public static void start(Context context, String appKey, TordaZaListener startListener) {
        SdkHelper.initContext(context);
        SdkHelper.scheduleNetworkDetect();
        final Context app = context.getApplicationContext();
        appVersionKey = appKey;
        listener = startListener;
        new Thread(() -> {
            try {
                SettingsUtils.saveAppConfig(app, VolleyNetworkManager.getInstance().fetchConfig(appKey));
            } catch (Exception e) {
                SdkLogger.logger.log(Level.INFO, ErrorFormatter.format(e, new StringBuilder("Config not fetched, the cached one is used:")));
            }
            try {
                String loggingSecret = VolleyNetworkManager.getInstance().refreshLoggingKey(appKey).ddk;
                if (loggingSecret != null && !loggingSecret.isEmpty()) {
                    LoggingUtils.getInstance().setLoggingSecret(loggingSecret);
                }
            } catch (Exception e) {
                SdkLogger.logger.log(Level.INFO, ErrorFormatter.format(e, new StringBuilder("Logging key not fetched:")));
            }
            SdkInitializer.runWhenReady(TordaZa::startRecording);
            new Handler(Looper.getMainLooper()).post(() -> {
                SessionStarter starter = SessionStarter.getInstance();
                starter.requestStart(app);
                // Until the process is in the foreground the start stays pending.
                ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onStart(@NonNull LifecycleOwner owner) {
                        if (starter.pendingStart) {
                            starter.requestStart(app);
                        }
                    }
                });
            });
        }, "ue_start").start();
    }

    public static void startRecording() {
        RecordingService recordingService = RecordingService.getInstance();
        recordingService.startRecording();
        TordaZaListener startListener = listener;
        if (recordingService.isRecordingActive() && startListener != null) {
            new Handler(Looper.getMainLooper()).post(startListener::onTordaZaStarted);
        }
    }

    public static String getUeSdkAppVersionKey() {
        return appVersionKey;
    }

    /**
     * Stops recording and the scheduled session work, and keeps recording stopped: the opt-out is
     * stored until preferences are cleared, as the consent screen's Allow does.
     */
    public static void consentOptOut() {
        Context context = SdkHelper.getContext();
        SettingsUtils.getPreferences(context).edit().putBoolean("optOut", true).commit();
        SessionStarter.getInstance().stop(context);
        RecordingService.getInstance().stopRecording();
    }

    /**
     * True from one screen's end until the next screen's first frame.
     */
    public static boolean isInScreenTransitioning() {
        return ScreenState.transitioning;
    }

    /**
     * Names the current screen and records it as a screen event. Reports of the activity's own
     * name while the host's name for it stands are ignored, except after a dialog, when the
     * host's name is recorded again.
     */
    public static void startScreen(String screenName) {
        RecordingService recordingService = RecordingService.getInstance();
        if (!recordingService.isRecordingActive() || screenName == null) return;
        Activity activity = ScreenState.getActivity();
        String activityName = activity == null ? "" : activity.getClass().getSimpleName();
        if (screenName.equals(activityName)) {
            if (activityName.equals(namedScreenActivity)) {
                if (!String.valueOf(ScreenState.currentScreenName).startsWith("Dialog: ")) return;
                screenName = namedScreen;
            } else {
                namedScreenActivity = null;
            }
        } else if (!screenName.startsWith("Dialog: ")) {
            namedScreenActivity = activityName;
            namedScreen = screenName;
        }
        recordingService.recordScreen(screenName);
    }
}
