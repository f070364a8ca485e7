package com.tordaza.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordaza.models.recording.RecordingSession;
import com.tordaza.networkmodels.eventcaptured.RevUserData;
import com.tordaza.networkmodels.tasklist.AppConfig;

import java.util.HashMap;
import java.util.UUID;

/**
 * Every stored setting lives in the one "RecordSettings" preferences file. The project config is
 * kept there as the server's JSON and, once parsed, in memory.
 */
public abstract class SettingsUtils {

    public static volatile AppConfig cachedAppConfig;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("RecordSettings", Context.MODE_PRIVATE);
    }

    /**
     * Removes every stored setting. The parsed config stays in memory, so a session started right
     * after still has it.
     */
    public static void clearPreferences(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    /**
     * Stores the config JSON as the server sent it; invalid JSON is not stored.
     */
    public static void saveAppConfig(Context context, String json) {
        AppConfig appConfig = GsonUtils.getGson().fromJson(json, AppConfig.class);
        getPreferences(context).edit().putString("appConfig", json).commit();
        cachedAppConfig = appConfig;
    }

    /**
     * Null when no config was ever stored, or with a null context.
     */
    public static AppConfig getAppConfig(Context context) {
        if (cachedAppConfig == null && context != null) {
            String json = getPreferences(context).getString("appConfig", null);
            if (json != null) {
                try {
                    cachedAppConfig = GsonUtils.getGson().fromJson(json, AppConfig.class);
                } catch (Exception e) {
                    SdkLogger.logger.warning("Stored config is not readable: " + e.getMessage());
                }
            }
        }
        return cachedAppConfig;
    }

    /**
     * "fr" marks a Flutter host, whose frames use the "flutterSti" interval.
     */
    public static String getFrameworkName(Context context) {
        return context == null ? "" : getPreferences(context).getString("framework", "");
    }

    public static String getPlatformType(Context context) {
        return context == null ? "Native" : getPreferences(context).getString("platformType", "Native");
    }

    /**
     * The id is made once and kept, so every upload of this install carries the same one.
     */
    public static String getDeviceId(Context context) {
        String deviceId = getPreferences(context).getString("userDeviceIdOnMainProcess", null);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            setUserDeviceId(context, deviceId);
        }
        return deviceId;
    }

    public static void setUserDeviceId(Context context, String deviceId) {
        getPreferences(context).edit().putString("userDeviceIdOnMainProcess", deviceId).commit();
    }

    public static String getAppSessionId(Context context) {
        return Constants.sessionId == null ? "" : Constants.sessionId;
    }

    public static void saveLoggingSecret(Context context, String secret) {
        getPreferences(context).edit().putString("ddk", secret).commit();
    }

    /**
     * The start time ("sst") of the session being recorded; 0 when none is stored.
     */
    public static void setSessionTimestamp(Context context, long timestamp) {
        getPreferences(context).edit().putLong("sst", timestamp).commit();
    }

    public static long getSessionStartTime(Context context) {
        return getPreferences(context).getLong("sst", 0);
    }

    public static void clearSessionStartTime(Context context) {
        getPreferences(context).edit().remove("sst").commit();
    }

    /**
     * The periodic request waits while the session start that queued it is under 5 s old, so it
     * does not race the immediate one.
     */
    public static boolean shouldDelayPeriodicWork(Context context) {
        return System.currentTimeMillis() - getSessionStartTime(context) < 5000;
    }

    public static boolean isFrameCaptureEnabled(Context context) {
        AppConfig appConfig = getAppConfig(context);
        return appConfig != null && appConfig.isValidAndroidSettingsPresent()
                && appConfig.getPlugSettings().getObservability().getAndroidConfig().isFrameCapture();
    }

    public static boolean isOnDemandEnabled(Context context) {
        AppConfig appConfig = getAppConfig(context);
        return appConfig != null && appConfig.isValidAndroidSettingsPresent()
                && appConfig.getPlugSettings().getObservability().getAndroidConfig().isOnDemand();
    }

    public static HashMap<String, Object> getUserProperties(Context context) {
        String json = getPreferences(context).getString("userProperties", null);
        return json == null ? new HashMap<>() : GsonUtils.getGson().fromJson(json, new MapTypeToken().getType());
    }

    public static RevUserData getRevUserData(Context context) {
        String json = getPreferences(context).getString("revUserData", null);
        return json == null ? null : GsonUtils.getGson().fromJson(json, new RevUserDataTypeToken().getType());
    }

    /**
     * Drops one session from the stored sessions map.
     */
    public static void clearSessionData(Context context, String sessionKey) {
        if (context == null) return;
        String json = getPreferences(context).getString("sessions", null);
        if (json == null) return;
        HashMap<String, RecordingSession> sessions = GsonUtils.getGson().fromJson(json, new RecordingSessionMapTypeToken().getType());
        sessions.remove(sessionKey);
        getPreferences(context).edit().putString("sessions", GsonUtils.getGson().toJson(sessions)).commit();
    }

    /**
     * The payload resets these per-session values so the next session starts from its defaults;
     * none of them is read while the payload is built.
     */
    public static void resetRecordSettings(Context context) {
        if (context == null) return;
        getPreferences(context).edit().remove("durationInSeconds").commit();
    }

    public static void resetSyncState(Context context) {
        if (context == null) return;
        getPreferences(context).edit().remove("sessions").commit();
    }

    public static void resetEventState(Context context) {
        if (context == null) return;
        getPreferences(context).edit().remove("record").commit();
    }
}
