package com.tordaza.external.displaycrawler.internal.model.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.Nullable;

import com.tordaza.external.displaycrawler.internal.model.capture.CaptureModel;

/**
 * Model for a TextureView, whose content is read with TextureView.getBitmap.
 */
public class TextureViewModel extends ViewModel implements CaptureModel {

    /**
     * Null when the view is gone or is not a TextureView, and while its surface texture is not
     * available yet.
     */
    @Nullable
    @Override
    public Bitmap generateViewBitmap(Handler mainHandler) {
        View view = getView();
        if (!(view instanceof TextureView)) {
            return null;
        }
        return ((TextureView) view).getBitmap();
    }
}
