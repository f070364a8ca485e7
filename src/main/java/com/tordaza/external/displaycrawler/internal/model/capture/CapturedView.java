package com.tordaza.external.displaycrawler.internal.model.capture;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.tordaza.bridge.model.MaskLocationProvider;

import java.util.Set;

/**
 * A view that reports its own private areas instead of being masked whole: a Compose or Flutter
 * host whose plugin knows where the private content is, or a web view.
 */
public interface CapturedView {
    View getView();

    boolean isShown();

    boolean isAttachedToWindow();

    /**
     * The provider of mask locations for this view, or null when it has none.
     */
    @Nullable
    MaskLocationProvider platformPlugin();

    /**
     * The provider's SnapshotMask locations, given relative to the view, moved by the view's
     * position on screen. For example, (10, 20, 110, 70) in a view at (0, 300) gives (10, 320,
     * 110, 370). Without a view or provider the set is empty.
     */
    default Set<Rect> getMaskedLocationsOnScreen() {
        Set<Rect> result = new ArraySet<>();
        View view = getView();
        MaskLocationProvider provider = platformPlugin();
        if (view == null || provider == null) {
            return result;
        }
        int[] offset = new int[2];
        view.getLocationOnScreen(offset);
        for (Rect location : provider.provideSnapshotMask().getLocations()) {
            result.add(new Rect(offset[0] + location.left,
                    offset[1] + location.top,
                    offset[0] + location.right,
                    offset[1] + location.bottom));
        }
        return result;
    }
}
