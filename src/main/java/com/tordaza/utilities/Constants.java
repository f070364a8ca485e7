package com.tordaza.utilities;

import android.content.Context;

import java.io.File;

/**
 * Storage layout: sessions live under "<filesDir>/TordaZa"; a session's key is
 * "<storage dir>/<session id>", its frames are in "<key>/uesc" and its upload is "<key>.zip".
 */
public abstract class Constants {

    public static final String DEFAULT_SCREEN_DESCRIPTION = "screenshots";

    /**
     * Id of the session being recorded; null before the first one starts.
     */
    public static volatile String sessionId;

    public static String getStorageDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "TordaZa";
    }

    public static String getStoragePath(Context context) {
        return getStorageDirectory(context);
    }

    public static String getSessionKey(Context context) {
        return getStorageDirectory(context) + File.separator + sessionId;
    }

    /**
     * Set by the host process (message 124249): a non-zero value marks on-demand sessions as
     * triggered, so their payloads are stored for upload.
     */
    public static void setFlag(Context context, int flag) {
        SettingsUtils.getPreferences(context).edit().putBoolean("onDemandTriggered", flag != 0).commit();
    }
}
