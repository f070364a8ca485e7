/*
 * Finds the app's currently active Activity by reaching into the platform's ActivityThread through
 * reflection. getCurrentActivityThread gets the process's ActivityThread from its static
 * currentActivityThread method. getRunningActivity then reads that object's mActivities map and
 * checks each record's paused and stopped flags.
 */
package com.tordaza.utilities;

import android.app.Activity;

import com.tordaza.ErrorFormatter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;

public abstract class ActivityUtils {

    // Finds the activity that is neither paused nor stopped by reading ActivityThread's records via reflection.
    public static Activity getRunningActivity() {
        try {
            Object activityThread = getCurrentActivityThread();
            if (activityThread == null) return null;
            Field activitiesField = activityThread.getClass().getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            if (activities == null) return null;
            // Returns the first record, in the map's iteration order, that is neither paused nor
            // stopped, so if several qualify the order decides.
            for (Object activityRecord : activities.values()) {
                Field pausedField = activityRecord.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                Field stoppedField = activityRecord.getClass().getDeclaredField("stopped");
                stoppedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord) && !stoppedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecord.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    // The instanceof check also rejects a null activity, so such a record is
                    // skipped and the loop goes on.
                    if (activityField.get(activityRecord) instanceof Activity) {
                        return (Activity) activityField.get(activityRecord);
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("Ex : AU - getRunningActivity : ")));
            e.printStackTrace();
        }
        return null;
    }

    public static Object getCurrentActivityThread() {
        Object activityThread = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            // The receiver is null because currentActivityThread is static, and its result may
            // itself be null.
            activityThread = currentActivityThreadMethod.invoke(null);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
        return activityThread;
    }

}
