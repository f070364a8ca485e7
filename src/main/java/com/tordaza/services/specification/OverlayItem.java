package com.tordaza.services.specification;

import android.graphics.Rect;

/**
 * A rect to black out, divided by scale on creation: scale 1 keeps a screen rect as it is, and
 * scale 3 places it on a frame at a third of the screen size, e.g. (300, 600, 900, 1200) becomes
 * (100, 200, 300, 400).
 */
public final class OverlayItem {
    public final Rect rect;
    public final int scale;

    public OverlayItem(Rect rect, int scale) {
        this.rect = new Rect(rect.left / scale, rect.top / scale, rect.right / scale, rect.bottom / scale);
        this.scale = scale;
    }
}
