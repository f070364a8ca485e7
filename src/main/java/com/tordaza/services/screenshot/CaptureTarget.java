/*
 * Something the renderer can capture: a view, overlay rectangles to paint over, a dim alpha and a
 * name.
 */
package com.tordaza.services.screenshot;

import android.graphics.Rect;
import android.view.View;

import com.tordaza.services.specification.OverlayItem;

import java.util.List;

public interface CaptureTarget {
    View getView();

    List<OverlayItem> getOverlays();

    float getAlpha();

    String getName();

    /**
     * Screen coordinates: a 300x200 view at (10,50) gives Rect(10,50,310,250); with no view, an
     * empty Rect.
     */
    default Rect getBounds() {
        View view = getView();
        if (view == null) {
            return new Rect();
        }
        int[] point = new int[2];
        view.getLocationOnScreen(point);
        return new Rect(point[0], point[1], point[0] + view.getWidth(), point[1] + view.getHeight());
    }
}
