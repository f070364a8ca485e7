package com.tordaza.external.displaycrawler.internal.spy;

import android.util.Log;

import com.tordaza.logging.LoggerManager;
import com.tordaza.utilities.LoggingUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Looks up the WindowManagerGlobal singleton and its private mViews field once. Either value stays
 * null if the lookup fails.
 */
public final class WindowManagerReflection {

    public static final WindowManagerReflection shared = new WindowManagerReflection();

    public final Object windowManagerGlobal;
    public final Field viewsField;

    public WindowManagerReflection() {
        Object global = null;
        Field field = null;
        try {
            Class clazz = Class.forName("android.view.WindowManagerGlobal");
            Method method = clazz.getMethod("getInstance");
            global = method.invoke(null);

            field = clazz.getDeclaredField("mViews");
            // mViews is private, so access must be opened before get and set work.
            field.setAccessible(true);
        }
        catch (Throwable throwable) {
            // The failure is logged, not thrown, so creating the static shared instance cannot
            // break class initialization.
            Log.w("WindowManagerSpy", "Failed to initialize reflection access", throwable);
            LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG, LoggingUtils.getInstance().createMessage(WindowManagerReflection.class.getSimpleName(), "Failed to initialize reflection access"+throwable.getMessage()));
        }
        this.windowManagerGlobal = global;
        this.viewsField = field;
    }
}
