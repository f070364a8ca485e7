package com.tordaza.external.displaycrawler.internal.spy;

import android.util.Log;
import android.view.View;

import com.tordaza.logging.LoggerManager;
import com.tordaza.utilities.LoggingUtils;

import java.util.ArrayList;

/**
 * Holds the list that replaces WindowManagerGlobal.mViews, so the owner sees every window root
 * view the framework tracks.
 */
public final class WindowManagerSpy {

    public final ViewList views = new ViewList();

    /**
     * Each call builds a new spy. If the reflection lookup failed, views stays empty and mViews is
     * left untouched.
     */
    public static WindowManagerSpy install() {
        WindowManagerSpy spy = new WindowManagerSpy();
        // Looked up again on each install, so a replaced WindowManagerGlobal (as a test runner
        // makes between tests) is the one spied on.
        WindowManagerReflection reflection = new WindowManagerReflection();
        return spy
                .transform(reflection, new ViewListTransform() {
                    @Override
                    public final ArrayList<View> transform(ArrayList<View> list) {
                        // Copy the views attached before install so the framework does not lose
                        // track of windows that already exist.
                        spy.views.addAll(list);
                        return spy.views;
                    }
                });
    }

    // Replaces WindowManagerGlobal.mViews with the list returned by the transform
    private WindowManagerSpy transform(WindowManagerReflection reflection, ViewListTransform transform) {
        try {
            if (reflection.windowManagerGlobal != null) {
                if (reflection.viewsField != null) {
                    Object currentViews = reflection.viewsField.get(reflection.windowManagerGlobal);
                    // Only an ArrayList value is replaced; any other type leaves mViews as it is.
                    if (currentViews instanceof ArrayList) {
                        ArrayList<View> result = transform.transform((ArrayList<View>) currentViews);
                        reflection.viewsField.set(reflection.windowManagerGlobal, result);
                    }
                }
            }
        }
        catch (Throwable e) {
            // Any failure is logged and swallowed, so install never throws.
            Log.w("WindowManagerSpy", "Failed to swap mViews", e);
            LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG, LoggingUtils.getInstance().createMessage(WindowManagerReflection.class.getSimpleName(), "Failed to swap mViews"+e.getMessage()));
        }
        return this;
    }
}
