package com.tordaza.external.displaycrawler.internal.model.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import androidx.annotation.Nullable;

/**
 * A view whose content a window copy does not hold, such as a surface, so its pixels are captured
 * on their own and drawn into the frame at its screen rect.
 */
public interface CaptureModel {

    /**
     * A bitmap of the view's content at full size, or null. Some models fill it asynchronously,
     * reporting on mainHandler.
     */
    @Nullable
    Bitmap generateViewBitmap(Handler mainHandler);

    /**
     * Unless a model overrides it, the bitmap of generateViewBitmap is handed over at once, on the
     * caller's thread.
     */
    default void generateViewBitmapAsync(Handler mainHandler, BitmapCallback callback) {
        callback.onBitmap(generateViewBitmap(mainHandler));
    }

    /**
     * The view's rect on screen, where the bitmap is drawn.
     */
    Rect getOriginalRect();
}
