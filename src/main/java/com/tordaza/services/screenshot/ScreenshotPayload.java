/*
 * Wraps a bitmap into a ScreenshotData, taking the orientation and masked flag from a FrameSpec.
 */
package com.tordaza.services.screenshot;

import android.graphics.Bitmap;

import com.tordaza.services.specification.FrameSpec;

public final class ScreenshotPayload {
    public final ScreenshotData data;

    public ScreenshotPayload(Bitmap bitmap, FrameSpec frameSpec) {
        this.data = new ScreenshotData(frameSpec.orientation, frameSpec.masked, bitmap);
    }
}
