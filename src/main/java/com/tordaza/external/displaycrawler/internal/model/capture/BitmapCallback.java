package com.tordaza.external.displaycrawler.internal.model.capture;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Receives the bitmap of an asynchronous capture, or null when none could be made. The receiver
 * owns a bitmap it is given.
 */
public interface BitmapCallback {
    void onBitmap(@Nullable Bitmap bitmap);
}
