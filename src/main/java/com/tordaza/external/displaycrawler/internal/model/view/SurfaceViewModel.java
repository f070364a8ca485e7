/*
 * Captures a SurfaceView by asking PixelCopy to copy it into a bitmap of the view's current size.
 * The view comes from the base model's getView, so capture only works once the model holds a
 * SurfaceView. Requests from all instances, subclasses included, pass through one static
 * debouncer, which updateDebouncer swaps for one with a new wait time. A bitmap is returned only
 * when tryAcquire returns false.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.capture.CaptureModel;
import com.tordaza.utilities.RateLimiter;
import com.tordaza.utilities.SdkLogger;

import java.util.logging.Level;

public class SurfaceViewModel extends ViewModel implements CaptureModel {
    private static final long DEFAULT_DEBOUNCE_WAIT_TIME_MS = 500;
    private static final int DEFAULT_DEBOUNCE_MAX_EXECUTIONS = 0;

    private static long DEBOUNCE_WAIT_TIME_MS = DEFAULT_DEBOUNCE_WAIT_TIME_MS;

    /**
     * Applies to this class and its subclasses such as VideoViewModel, but not to
     * FlutterTextureViewModel, which keeps its own limiter.
     */
    public static void updateDebouncer(long time) {
        DEBOUNCE_WAIT_TIME_MS = time;
        sDebouncer = new RateLimiter(DEBOUNCE_WAIT_TIME_MS);
    }

    @NonNull
    private static RateLimiter sDebouncer =
            new RateLimiter(DEFAULT_DEBOUNCE_WAIT_TIME_MS);

    @Nullable
    private SurfaceView surfaceView() {
        View view = getView();
        return view instanceof SurfaceView ? (SurfaceView) view : null;
    }

    private void onSurfacePixelCopyFinished(int copyResult) {
        // The copy result is not used
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
    }


    @Override
    @Nullable
    public Bitmap generateViewBitmap(Handler mainHandler) {
        String prefix = "SVM: gVB: PxC ";
        SurfaceView surfaceView = surfaceView();
        if (surfaceView == null) {
            return null;
        }

        // createBitmap throws for a zero or negative size, so views that have not been laid out
        // are skipped.
        if (surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            return null;
        }

        Bitmap bitmap;

        // An ARGB_8888 bitmap takes width*height*4 bytes; for example, 1080 by 1920 is 8,294,400
        // bytes. An OutOfMemoryError during creation therefore becomes a null result.
        try {
            bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
            if (!bitmap.isMutable()) {
                return null;
            }
            if (bitmap.isRecycled()) {
                return null;
            }
            // When tryAcquire returns true, the bitmap just made is dropped and no copy is
            // requested.
            if (sDebouncer.tryAcquire()) {
                return null;
            }
        } catch (OutOfMemoryError oom) {
            SdkLogger.logger.log(Level.INFO, "SVM: OOM during bitmap creation: " + oom.getMessage());
            return null;
        }

        // Below API 26 no copy is made and the bitmap is returned as created; at 26 and above the
        // copy is asynchronous and may finish after the return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PixelCopy.request(surfaceView, bitmap, this::onSurfacePixelCopyFinished, mainHandler);
            } catch (Exception | Error error) {
                try {
                    SdkLogger.logger.log(Level.INFO, prefix + error.getMessage());
                } catch (OutOfMemoryError oom) {
                    SdkLogger.logger.log(Level.INFO, "SVM: OOM during bitmap creation: " + oom.getMessage());
                    return null;
                }
            }
        }

        return bitmap;
    }
}
