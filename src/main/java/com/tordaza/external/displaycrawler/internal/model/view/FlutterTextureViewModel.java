/*
 * Models a Flutter texture view so that its pixels can be captured. applyDataFromView reads the
 * view's private renderSurface field by reflection. generateViewBitmap later copies that surface
 * into a new bitmap with PixelCopy. All instances share one static debouncer, which
 * updateDebouncer replaces with one that has a new wait time. applyDataFromView must run before
 * generateViewBitmap; otherwise the surface is null and no bitmap is produced.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.capture.CaptureModel;
import com.tordaza.utilities.RateLimiter;
import com.tordaza.utilities.SdkLogger;

import java.lang.reflect.Field;
import java.util.logging.Level;

public class FlutterTextureViewModel extends TextureViewModel implements CaptureModel {
    /**
     * Set once by the static block below, and stays null if the class cannot be loaded.
     */
    public static Class<?> sViewClass;
    private static final long DEFAULT_DEBOUNCE_WAIT_TIME_MS = 500;
    private static final int DEFAULT_DEBOUNCE_MAX_EXECUTIONS = 0;
    private static long DEBOUNCE_WAIT_TIME_MS = DEFAULT_DEBOUNCE_WAIT_TIME_MS;

    /**
     * Builds a new limiter instead of changing the old one, so the new wait time applies to every
     * instance from the next capture on.
     */
    public static void updateDebouncer(long time) {
        DEBOUNCE_WAIT_TIME_MS = time;
        sDebouncer = new RateLimiter(DEBOUNCE_WAIT_TIME_MS);
    }

    /**
     * Shared by all instances of this class and separate from SurfaceViewModel's limiter; only
     * updateDebouncer reassigns it.
     */
    @NonNull
    private static RateLimiter sDebouncer =
            new RateLimiter(DEFAULT_DEBOUNCE_WAIT_TIME_MS);

    static {
        try {
            sViewClass = Class.forName("io.flutter.embedding.android.FlutterTextureView");
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks only at fields declared on the target's runtime class, not inherited ones; a missing
     * or inaccessible field gives null.
     */
    private static <T> T fieldValue(Object target, String fieldName) {
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Filled only by applyDataFromView; null before that, or when the view has no such field.
     */
    @Nullable
    Surface mRenderSurface;

    private void onSurfacePixelCopyFinished(int copyResult) {
        // The copy result is not used
    }

    @Nullable
    public Surface getRenderSurface() {
        return mRenderSurface;
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
        if (sViewClass.isInstance(view)) {
            mRenderSurface = fieldValue(view, "renderSurface");
        }
    }


    @Nullable
    @Override
    public Bitmap generateViewBitmap(Handler mainHandler) {
        Surface renderSurface = getRenderSurface();
        if (renderSurface == null) {
            return null;
        }
        // Width and height are truncated to whole pixels. Bitmap.createBitmap throws for a zero
        // size, so a view without a laid-out size is skipped.
        if ((int) getWidth() <= 0 || (int) getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) getWidth(), (int) getHeight(), Bitmap.Config.ARGB_8888);

        if (bitmap.isMutable() && !bitmap.isRecycled()) {
            // The copy is requested only when tryAcquire returns false; when it returns true, the
            // new bitmap is dropped and null is returned below.
            if (!sDebouncer.tryAcquire()) {
                // PixelCopy exists from API 26; on older devices the bitmap is still returned, but
                // it is left exactly as createBitmap made it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // The request is asynchronous, so the bitmap reaches the caller before the
                        // copy finishes; the callback runs on mainHandler's thread.
                        PixelCopy.request(renderSurface, bitmap, this::onSurfacePixelCopyFinished, mainHandler);
                    } catch (Exception | Error error) {
                        SdkLogger.logger.log(Level.INFO, "SVM: gVB: PxC " + error.getMessage());
                    }
                }
                return bitmap;
            }
        }


        // Reached when the bitmap is immutable or recycled, or when tryAcquire returned true.
        return null;
    }

}
