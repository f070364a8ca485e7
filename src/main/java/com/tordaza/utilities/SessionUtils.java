/*
 * Helpers for recording-session data: measuring and deleting directories, probing file access, and
 * backdating timestamps. They also convert org.json trees into HashMap and ArrayList and read the
 * screenshot interval. getAdjustedTimestamp relies on getScreenshotTimeInterval to know how far
 * back to shift.
 */
package com.tordaza.utilities;

import android.content.Context;

import com.tordaza.models.recording.RecordingSession;
import com.tordaza.networkmodels.tasklist.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionUtils {

    public static int cachedInterval;

    /**
     * Adds up file byte lengths and recurses into every entry that is not a plain file.
     * Subdirectory results come back in MB and are scaled back to bytes before being added. For
     * example, 1,572,864 bytes in total gives 1.5.
     */
    public static double getDirectorySizeMb(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file != null && file.isFile()) length += file.length();
            else length += (long) (getDirectorySizeMb(file) * 1024 * 1024);
        }
        return (length / 1024.0) / 1024.0;
    }

    /**
     * Deletes children depth-first before the directory itself, because a non-empty directory
     * cannot be deleted. A path that does not exist returns at once, and the result of delete is
     * ignored.
     */
    public static void deleteRecursively(File file) {

        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Opening in "rws" mode creates the file if it is absent and fails if it cannot be opened for
     * writing. IOExceptions are logged and other exceptions are swallowed, so callers get no
     * result.
     */
    public static void verifyFileAccess(final File file) {
        try {
            new RandomAccessFile(file, "rws").close();
        } catch (final IOException e) {
            SdkLogger.logger.log(Level.SEVERE, "Error closeFile(): " + e.getMessage());
            e.printStackTrace();

        } catch (Exception e) {
        }
    }

    public static long getAdjustedTimestamp(Context context, RecordingSession recordingSession, long timestamp) {
        // A timestamp of 0 means "now".
        long adjustedTimestamp = timestamp == 0 ? System.currentTimeMillis() : timestamp;
        int screenshotInterval = getScreenshotTimeInterval(context, SettingsUtils.getAppConfig(context));

        if (recordingSession != null) {

            // The session records the unadjusted time before the shift is applied.
            recordingSession.lastTimestamp = adjustedTimestamp;

            int screenshotCount = 0;

            // A positive screenshot counter is used first. Otherwise the count is the number of
            // entries in the session's "uesc" subdirectory, and 0 if that cannot be listed.
            if (recordingSession.screenshotCount > 0) {
                screenshotCount = (int) recordingSession.screenshotCount;
            } else {
                try {
                    if (recordingSession.directoryPath != null) {
                        File screenshotsDirectory = new File(recordingSession.directoryPath, "uesc");
                        File[] listOfScreenshots = screenshotsDirectory.listFiles();
                        screenshotCount = (listOfScreenshots != null) ? (listOfScreenshots.length) : 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The timestamp is moved back by one interval per screenshot. For example, 10,000 with
            // 5 screenshots at 200 gives 9,000.
            adjustedTimestamp -= ((long) screenshotCount * screenshotInterval);
        }

        return adjustedTimestamp;
    }

    /**
     * Works in mutual recursion with jsonArrayToList: nested objects become HashMaps and arrays
     * become ArrayLists. Any other value, including JSONObject.NULL, is kept as it is.
     */
    public static HashMap jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        HashMap map = new HashMap();
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static ArrayList jsonArrayToList(JSONArray jsonArray) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * The value comes only from preferences. Framework name "fr" reads "flutterSti" with a default
     * of 0, and any other name reads "nativeSti" with a default of 200. A null context returns 0,
     * but the framework name is looked up with that context first.
     */
    public static int getScreenshotTimeInterval(Context context, AppConfig appConfig) {
        int defaultInterval = 0;
        String frameworkName = "";
        if (appConfig != null && (!appConfig.isValidAndroidSettingsPresent() || appConfig.getPlugSettings().getObservability().getAndroidConfig().getScreenshotTimeInterval() == 0)) {
            frameworkName = SettingsUtils.getFrameworkName(context);
            if (frameworkName.equals("fr")) {
                if (context == null) {
                    return 0;
                }
                defaultInterval = SettingsUtils.getPreferences(context).getInt("flutterSti", defaultInterval);
            } else {
                if (context == null) {
                    return 0;
                }
                defaultInterval = SettingsUtils.getPreferences(context).getInt("nativeSti", 200);

            }
        } else {
            frameworkName = SettingsUtils.getFrameworkName(context);
            if (frameworkName.equals("fr")) {
                if (context == null) {
                    return 0;
                }
                defaultInterval = SettingsUtils.getPreferences(context).getInt("flutterSti", defaultInterval);
            } else {
                if (context == null) {
                    return 0;
                }
                defaultInterval = SettingsUtils.getPreferences(context).getInt("nativeSti", 200);
            }
        }

        return defaultInterval;
    }


}
