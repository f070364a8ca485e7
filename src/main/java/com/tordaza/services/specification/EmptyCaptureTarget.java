/*
 * Placeholder CaptureTarget used when no shown dialog window exists: it has no view, an empty
 * unmodifiable overlay list, alpha -1 and an empty name.
 */
package com.tordaza.services.specification;

import android.view.View;

import com.tordaza.services.screenshot.CaptureTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EmptyCaptureTarget implements CaptureTarget {
    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final List getOverlays() {
        return Collections.unmodifiableList(new ArrayList());
    }

    @Override
    public final float getAlpha() {
        // -1 is the same value WindowSpecification reports for a window that is not dimmed.
        return -1.0f;
    }

    @Override
    public final String getName() {
        return "";
    }
}
