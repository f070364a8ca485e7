package com.tordaza.services.specification;

import android.graphics.Rect;

/**
 * One frame to capture: the stamp sent as its orientation, the flag it is sent with, the activity
 * window's rect on screen and the scene of windows to draw.
 */
public final class FrameSpec {
    public final int orientation;
    public final boolean masked;
    /**
     * Empty when the activity window is not visible; the frame is a third of its size.
     */
    public final Rect bounds;
    public final CaptureSpec captureInfo;

    public FrameSpec(int orientation, boolean masked, Rect bounds, CaptureSpec captureInfo) {
        this.orientation = orientation;
        this.masked = masked;
        this.bounds = bounds;
        this.captureInfo = captureInfo;
    }
}
