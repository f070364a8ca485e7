/*
 * Captures Flutter embedding-API views as bitmaps by calling, through reflection, the view's
 * attached engine, that engine's renderer and the renderer's bitmap getter. The reflective methods
 * are looked up once when the class loads, and a shared flag records whether all of them were
 * found. generateViewBitmap checks that flag, the handler, the bound view and a shared debouncer
 * before reflecting, so any missing step gives null rather than an exception.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;

import com.tordaza.ErrorFormatter;
import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.external.displaycrawler.internal.converters.ViewConverter;
import com.tordaza.external.displaycrawler.internal.model.capture.BitmapCapturable;
import com.tordaza.external.displaycrawler.internal.model.capture.ViewCapturable;
import com.tordaza.services.recording.RecordingManager;
import com.tordaza.utilities.Debouncer;
import com.tordaza.utilities.LogUtils;

import java.lang.reflect.Method;
import java.util.logging.Level;

public class FlutterNEWViewModel extends ViewGroupModel implements ViewCapturable, BitmapCapturable {

    /**
     * Set before the other lookups, so it can be non-null even when a later lookup fails and
     * sReflectionMethodsAvailable stays false.
     */
    public static Class<?> sViewClass;

    private static boolean sReflectionMethodsAvailable = false;
    private static Method sMethodGetAttachedFlutterEngine;
    private static Method sMethodGetRenderer;
    private static Method sMethodGetBitmap;

    // Debouncing constants
    private static final long DEBOUNCE_WAIT_TIME_MS = 200;
    private static final int DEBOUNCE_MAX_EXECUTIONS = 0;
    private static final Debouncer sDebouncer = new Debouncer(DEBOUNCE_WAIT_TIME_MS);
    private static final Config BITMAP_CONFIG=Config.ARGB_8888;

    static {
        // Runs once per class load; every later capture reuses the Method objects it stores.
        initializeReflection();
    }

    /**
     * Initializes reflection for NEW Flutter views once at class loading.
     */
    private static void initializeReflection() {
        try {
            // Load the Flutter embedding-API view, engine and renderer classes
            sViewClass = Class.forName("io.flutter.embedding.android.FlutterView");
            Class<?> flutterEngineClass = Class.forName("io.flutter.embedding.engine.FlutterEngine");
            Class<?> flutterRenderer = Class.forName("io.flutter.embedding.engine.renderer.FlutterRenderer");

            sMethodGetAttachedFlutterEngine = sViewClass.getMethod("getAttachedFlutterEngine");
            sMethodGetRenderer = flutterEngineClass.getMethod("getRenderer");
            sMethodGetBitmap = flutterRenderer.getMethod("getBitmap");

            // Set accessible
            sMethodGetAttachedFlutterEngine.setAccessible(true);
            sMethodGetRenderer.setAccessible(true);
            sMethodGetBitmap.setAccessible(true);

            sReflectionMethodsAvailable = true;
        } catch (Exception e) {
            // Any lookup failure, such as a missing Flutter class, disables capture for this
            // class's lifetime.
            sReflectionMethodsAvailable = false;
        }
    }
    @Override
    public void applyDataFromView(ViewConverter viewConverter, View view) {
        super.applyDataFromView(viewConverter, view);
    }
    @Override
    public Bitmap generateViewBitmap(Handler mainThreadHandler) {
        // The handler is only null-checked here; it is not otherwise used by this method.
        if (mainThreadHandler == null || !sReflectionMethodsAvailable) {
            return null;
        }
        View view = getView();

        if (view == null) {
            return null;
        }

        // Apply debouncing to prevent excessive calls
        if (sDebouncer.isWithinDebounce()) {
            return null;
        }

        Bitmap copiedBitmap = null;
        long startTimeMillis = System.currentTimeMillis();
        try {
            // Get FlutterEngine from FlutterView
            Object flutterEngine = sMethodGetAttachedFlutterEngine.invoke(view);
            if (flutterEngine == null) return null;

            // Get FlutterRenderer from FlutterEngine
            Object flutterRenderer = sMethodGetRenderer.invoke(flutterEngine);
            if (flutterRenderer == null) return null;

            // Get bitmap from renderer
            Object bitmapObj = sMethodGetBitmap.invoke(flutterRenderer);
            if (!(bitmapObj instanceof Bitmap)) return null;

            Bitmap originalBitmap = (Bitmap) bitmapObj;
            if (originalBitmap.isRecycled()) return null;

            // Only copy if needed
            if (originalBitmap.isMutable()) {
                // A mutable bitmap is returned as the renderer's own object, not a copy.
                copiedBitmap = originalBitmap;
            } else {
                try {
                    // Copying yields a mutable ARGB_8888 bitmap; on OutOfMemoryError or other
                    // failure copiedBitmap stays null and null is returned.
                    copiedBitmap = originalBitmap.copy(BITMAP_CONFIG, true);
                } catch (OutOfMemoryError e) {
                    LogUtils.logger.log(Level.INFO, "OutOfMemoryError while copying bitmap: " + e.getMessage());
                } catch (Exception e) {
                    LogUtils.logger.log(Level.INFO, "Unexpected error while copying bitmap: " + e.getMessage());
                }
            }

            // Drop the bitmap if capturing took too long
            if (System.currentTimeMillis() - startTimeMillis > 500 && copiedBitmap != null) {
                copiedBitmap.recycle();
                copiedBitmap = null;
            }

            return copiedBitmap;
        } catch (Exception e) {
            LogUtils.logger.log(java.util.logging.Level.INFO, ErrorFormatter.buildErrorMessage(e, new StringBuilder("R error in generateViewBitmap: ")));
            // Returns whatever was assigned before the failure, which is null if it happened
            // before the copy step.
            return copiedBitmap;
        }
    }

    @Override
    public @Nullable MaskLocationProvider platformPlugin() {
        // Delegates to the recording manager singleton; the result may be null, as the annotation
        // allows.
        return RecordingManager.getInstance().maskLocationProvider;
    }
}
