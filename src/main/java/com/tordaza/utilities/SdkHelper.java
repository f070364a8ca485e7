/*
 * Static services shared across the process: an application context, a cached network type
 * refreshed on a single background thread, a throttled low-memory check, and collection of
 * recorded zip files for upload. getContext falls back to the current Application obtained by
 * reflection when initContext has not run. buildUploadRequest deletes stale zip files and queues
 * the rest as screenshot uploads.
 */
package com.tordaza.utilities;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.tordaza.models.recording.enums.RecodingType;
import com.tordaza.networkmodels.upload.UploadFile;
import com.tordaza.networkmodels.upload.UploadRequest;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public abstract class SdkHelper {
    /**
     * Volatile so the double-checked initialization in initContext publishes the context to other
     * threads.
     */
    public static volatile Context appContext;
    /**
     * Starts as "-" and is only overwritten by a detected "WiFi" or "Cellular", so a failed
     * detection keeps the last known type.
     */
    public static volatile String networkType = "-";
    /**
     * One thread runs detection tasks one at a time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Time of the last real memory query in milliseconds; its initial 0 makes the first call
     * always query.
     */
    public static final AtomicLong lastCheck = new AtomicLong(0);
    public static final AtomicBoolean lowMemory = new AtomicBoolean(false);

    public static void initContext(final Context context) {
        if (SdkHelper.appContext == null) {
            synchronized (SdkHelper.class) {
                if (SdkHelper.appContext == null) {
                    // The application context is stored instead of the passed one so no Activity
                    // is held, and only the first call sets it.
                    SdkHelper.appContext = context.getApplicationContext();
                }
            }
        }
    }

    public static Context getContext() {
        if (appContext == null) {
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                // Uses the ActivityThread.currentApplication method by reflection; reflection
                // failures surface as IllegalStateException.
                appContext = (Application) activityThreadClass.getMethod("currentApplication").invoke(null);
            } catch (ClassNotFoundException cnf) {
                cnf.printStackTrace();
                throw new IllegalStateException("Unable to retrieve application context. Ensure SDK is initialized properly.");
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                throw new IllegalStateException("Unable to retrieve application context. Ensure SDK is initialized properly.");
            }
        }
        return appContext;
    }

    public static void scheduleNetworkDetect() {
        executor.execute(SdkHelper::detectNetworkType);
    }

    public static UploadRequest buildUploadRequest(final Context context) {

        // A null storage path, or a folder that is missing, not a directory or empty, returns null
        // rather than an empty request.
        String zipDirectoryPath = Constants.getStoragePath(context);
        if (zipDirectoryPath == null) {
            return null;
        }
        List<UploadFile> uploadFiles = Collections.synchronizedList(new ArrayList<>());

        final File zipDirectory = new File(zipDirectoryPath);
        if (zipDirectory.exists() && zipDirectory.isDirectory() && zipDirectory.listFiles() != null && !(zipDirectory.listFiles().length == 0)) {
            for (File zipFile : zipDirectory.listFiles()) {
                if (zipFile == null) {
                    SdkLogger.logger.log(Level.INFO, "Z file does not exist or is null");
                    continue;
                }
                // Only existing regular files ending in .zip are considered; other entries are
                // skipped silently.
                if (!zipFile.exists() || !zipFile.isFile() || !zipFile.getName().endsWith(".zip")) {
                    continue;
                }
                Date date = new Date(zipFile.lastModified());
                // Math.abs counts files with future timestamps by their distance from now as well;
                // for example, a file modified 3000 minutes ago exceeds the limit.
                long differenceMinutes = TimeUnit.MINUTES.convert(Math.abs(date.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                // files older than two days are discarded instead of uploaded
                if (differenceMinutes > 2880L) {
                    boolean delete = zipFile.delete();
                    SdkLogger.logger.log(Level.INFO, "Deleting the s (z)- older than xx hours......");
                    SdkLogger.logger.log(Level.INFO, "delete = " + delete);
                    continue;
                }
                // Every kept file is tagged as a user screenshot recording.
                uploadFiles.add(new UploadFile(zipFile.getPath(), RecodingType.USER_SCREEN_SHOTS));
                // The result of verifyFileAccess is ignored, so it does not affect whether the
                // file is included.
                SessionUtils.verifyFileAccess(zipFile);
            }
        } else {
            return null;
        }
        return new UploadRequest(uploadFiles);
    }

    public static boolean isLowMemory() {
        final long currentMillis = System.currentTimeMillis();
        final long previousCheck = lastCheck.get();
        // the memory state is queried at most every 4 seconds, otherwise the cached value is returned
        if (currentMillis - previousCheck > 4000L && lastCheck.compareAndSet(previousCheck, currentMillis)) {
            try {
                final Context context = getContext();
                if (context != null) {
                    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager != null) {
                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(memoryInfo);
                        lowMemory.set(memoryInfo.lowMemory);
                        return memoryInfo.lowMemory;
                    }
                }
            } catch (Exception e) {
                // A failed query reports false without updating the cache, and a missing context
                // or service falls through to the cached flag.
                return false;
            }
        }
        return lowMemory.get();
    }

    public static void detectNetworkType() {
        String tempNetworkType = "-";
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above the transports of the active network are checked; a network
                // with neither WiFi nor cellular transport leaves the result at "-".
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        tempNetworkType = "WiFi";
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        tempNetworkType = "Cellular";
                    }
                }
            } else {
                // Older versions use NetworkInfo and only classify a connected network.
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        tempNetworkType = "WiFi";
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        tempNetworkType = "Cellular";
                    }
                }
            }
        } catch (Exception e) {
        }
        if (!tempNetworkType.equals("-"))
            SdkHelper.networkType = tempNetworkType;
    }
}
