package com.tordaza.external.displaycrawler.internal.model.view;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.tordaza.ErrorFormatter;
import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.capture.BitmapCallback;
import com.tordaza.external.displaycrawler.internal.model.capture.CaptureModel;
import com.tordaza.external.displaycrawler.internal.model.capture.CapturedView;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.RateLimiter;
import com.tordaza.utilities.SdkLogger;

import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * Captures a Flutter embedding view by PixelCopy from its child SurfaceView when possible.
 * Otherwise it reads the renderer's bitmap through reflection.
 */
public class FlutterEmbeddingViewModel extends ViewGroupModel implements CaptureModel, CapturedView {

    public static Class<?> sViewClass;
    /**
     * True only once all three classes and methods were found. generateViewBitmap returns null
     * while this is false.
     */
    private static boolean sReflectionMethodsAvailable;
    private static Method sMethodGetAttachedFlutterEngine;
    private static Method sMethodGetRenderer;
    private static Method sMethodGetBitmap;

    /**
     * Wait time for the single rate limiter that both capture paths consult.
     */
    private static final long DEBOUNCE_WAIT_TIME_MS = 200;
    private static final int DEBOUNCE_MAX_EXECUTIONS = 0;
    private static final RateLimiter sDebouncer = new RateLimiter(DEBOUNCE_WAIT_TIME_MS);

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private static HandlerThread sPixelCopyThread;
    private static Handler sPixelCopyHandler;

    /**
     * Lazily starts one background thread for PixelCopy callbacks and starts a new one if the old
     * thread has died. It is synchronized so concurrent callers cannot create two threads.
     */
    private static synchronized Handler getPixelCopyHandler() {
        if (sPixelCopyThread == null || !sPixelCopyThread.isAlive()) {
            sPixelCopyThread = new HandlerThread("FlutterEmbeddingViewModel-PixelCopy");
            sPixelCopyThread.start();
            sPixelCopyHandler = new Handler(sPixelCopyThread.getLooper());
        }
        return sPixelCopyHandler;
    }

    // Use static initializer to pre-warm reflection methods at class load time
    static {
        initializeReflection();
    }

    private static void initializeReflection() {
        try {
            // Any missing class or method aborts the whole lookup and disables reflection capture.
            sViewClass = Class.forName("io.flutter.embedding.android.FlutterView");
            Class<?> flutterEngineClass = Class.forName("io.flutter.embedding.engine.FlutterEngine");
            Class<?> flutterRendererClass = Class.forName("io.flutter.embedding.engine.renderer.FlutterRenderer");

            sMethodGetAttachedFlutterEngine = sViewClass.getMethod("getAttachedFlutterEngine");
            sMethodGetRenderer = flutterEngineClass.getMethod("getRenderer");
            sMethodGetBitmap = flutterRendererClass.getMethod("getBitmap");

            sMethodGetAttachedFlutterEngine.setAccessible(true);
            sMethodGetRenderer.setAccessible(true);
            sMethodGetBitmap.setAccessible(true);

            sReflectionMethodsAvailable = true;
        } catch (Exception ignored) {
            sReflectionMethodsAvailable = false;
        }
    }

    /**
     * Gets the first valid Surface of a child SurfaceView of a FlutterView for PixelCopy.
     */
    @Nullable
    private static Surface getSurfaceFromFlutterView(View flutterView) {
        if (flutterView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) flutterView;
            // Only direct children are searched. A view with no valid SurfaceView child yields
            // null.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof SurfaceView) {
                    SurfaceView surfaceView = (SurfaceView) child;
                    Surface surface = surfaceView.getHolder().getSurface();
                    // Check if surface is valid before returning
                    if (surface != null && surface.isValid()) {
                        return surface;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Performs an async PixelCopy from the given surface.
     * Called on API 26+ only.
     *
     * @param surface The surface to copy from
     * @param width Target width
     * @param height Target height
     * @param mainHandler Handler for callback delivery
     * @param callback Callback with resulting bitmap
     */
    private static void pixelCopyFromSurfaceAsync(
            Surface surface,
            int width,
            int height,
            Handler mainHandler,
            BitmapCallback callback
    ) {
        // Every outcome, including errors, is delivered through mainHandler.
        try {
            // Pre-allocate bitmap with proper dimensions
            Bitmap bitmap = Bitmap.createBitmap(width, height, BITMAP_CONFIG);

            if (bitmap.isRecycled() || !bitmap.isMutable()) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                mainHandler.post(() -> callback.onBitmap(null));
                return;
            }

            final Handler pixelCopyHandler = getPixelCopyHandler();

            // The copy result arrives on the PixelCopy thread, and delivery is then posted to
            // mainHandler.
            PixelCopy.request(surface, bitmap, result -> {
                if (result == PixelCopy.SUCCESS) {
                    // On success the callback receives the bitmap and becomes responsible for it.
                    mainHandler.post(() -> callback.onBitmap(bitmap));
                } else {
                    // PixelCopy failed, recycle and return null
                    if (!bitmap.isRecycled()) {
                        // On failure the pre-allocated bitmap is freed here, because no caller
                        // receives it.
                        bitmap.recycle();
                    }
                    mainHandler.post(() -> callback.onBitmap(null));
                }
            }, pixelCopyHandler);
        } catch (OutOfMemoryError e) {
            // Allocation can fail for large views. For example, 1080x2400 in ARGB_8888 needs
            // 1080*2400*4 = 10,368,000 bytes.
            SdkLogger.logger.log(Level.WARNING,
                    "FlutterEmbeddingViewModel: OOM during PixelCopy: " + e.getMessage());
            mainHandler.post(() -> callback.onBitmap(null));
        } catch (Exception e) {
            SdkLogger.logger.log(Level.WARNING, ErrorFormatter.format(e, new StringBuilder("FlutterEmbeddingViewModel: PixelCopy failed: ")));
            mainHandler.post(() -> callback.onBitmap(null));
        }
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
    }

    /**
     * Captures the FlutterEmbeddingView using PixelCopy when possible (API 26+),
     * falling back to the sync method for unsupported cases.
     */
    @Override
    public void generateViewBitmapAsync(
            Handler mainHandler,
            BitmapCallback callback
    ) {
        // Without a handler or callback there is nowhere to deliver a result, so nothing happens.
        if (mainHandler == null || callback == null) {
            return;
        }

        View view = getView();

        // Null view check
        if (view == null) {
            // Here the callback runs synchronously on the caller's thread, unlike on the PixelCopy
            // path.
            callback.onBitmap(null);
            return;
        }

        // Try PixelCopy from the view's surface (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Surface surface = getSurfaceFromFlutterView(view);
            if (surface != null && surface.isValid()) {
                int width = view.getWidth();
                int height = view.getHeight();

                // A view with zero width or height cannot back a bitmap, so it goes to the
                // reflection fallback.
                if (width > 0 && height > 0) {
                    // Debounce check - return null immediately if rate limited. The fallback
                    // below asks the same limiter itself, so it is asked once per capture.
                    if (sDebouncer.tryAcquire()) {
                        callback.onBitmap(null);
                        return;
                    }
                    pixelCopyFromSurfaceAsync(surface, width, height, mainHandler, callback);
                    return;
                }
            }
        }

        // Fallback to sync method (for API < 26 or when PixelCopy isn't possible)
        callback.onBitmap(generateViewBitmap(mainHandler));
    }

    @Override
    public Bitmap generateViewBitmap(Handler mainHandler){
        // Without a handler or the reflected methods the renderer cannot be read.
        if (mainHandler == null || sReflectionMethodsAvailable == false) {
            return null;
        }

        View view = getView();
        if (view == null) {
            return null; // Early null safety check
        }

        // Return null if rate limited
        if (sDebouncer.tryAcquire()) {
            return null;
        }

        Bitmap bitmap = null;
        long startTime = System.currentTimeMillis();
        try {
            // Use cached method lookups
            Object flutterEngine = sMethodGetAttachedFlutterEngine.invoke(view);
            // Each reflective step may return null, for example when no engine is attached, and
            // any null ends with no bitmap.
            if (flutterEngine == null) return null;
            
            Object flutterRenderer = sMethodGetRenderer.invoke(flutterEngine);
            if (flutterRenderer == null) return null;
            
            Object bitmapObj = sMethodGetBitmap.invoke(flutterRenderer);
            if (!(bitmapObj instanceof Bitmap)) return null;
            
            // Check if the source bitmap is valid before any operations
            Bitmap sourceBitmap = (Bitmap) bitmapObj;
            if (sourceBitmap.isRecycled()) {
                return null;
            }
            
            // If bitmap is immutable, create a mutable copy safely
            if (sourceBitmap.isMutable()) {
                // A mutable source is returned directly, without a copy.
                bitmap = sourceBitmap;
            } else {
                try {
                    bitmap = sourceBitmap.copy(BITMAP_CONFIG, true);
                } catch (OutOfMemoryError e) {
                    // If copy fails due to memory, return null instead of crashing
                    SdkLogger.logger.log(Level.INFO, "OutOfMemoryError while copying bitmap: " + e.getMessage());
                    return null;
                } catch (Exception e) {
                    // If copy fails for any other reason, return null
                    SdkLogger.logger.log(Level.INFO, "Unexpected error while copying bitmap: " + e.getMessage());
                    return null;
                }
            }
            
            // Discard the bitmap if the operation took too long
            long elapsed = System.currentTimeMillis() - startTime;
            // A bitmap that took over 500 ms to obtain is recycled and dropped. For example, 650
            // ms elapsed yields null.
            if (elapsed > 500) { // 500ms threshold
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            
            return bitmap;
        } catch (Exception e) {
            SdkLogger.logger.log(Level.INFO, ErrorFormatter.format(e, new StringBuilder("R error in generateViewBitmap: ")));
            // bitmap is still null unless the exception came after it was assigned.
            return bitmap;
        }
    }

    @Nullable
    @Override
    public MaskLocationProvider platformPlugin() {return RecordingService.getInstance().maskLocationProvider;}
}
