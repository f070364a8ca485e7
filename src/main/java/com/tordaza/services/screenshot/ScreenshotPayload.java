package com.tordaza.services.screenshot;

import android.graphics.Bitmap;

import com.tordaza.services.specification.CaptureSpec2;

public final class ScreenshotPayload {
    public final ScreenshotData data;

    /**
     * The bitmap is stored by reference, not copied.
     */
    public ScreenshotPayload(Bitmap b, CaptureSpec2 cs) {
        this.data = new ScreenshotData(cs.orientation, cs.masked, b);
    }
}
