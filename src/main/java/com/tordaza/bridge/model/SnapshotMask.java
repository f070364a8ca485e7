/*
 * Holds a set of rectangles and a skip flag for a snapshot, both fixed at construction.
 */
package com.tordaza.bridge.model;

import android.graphics.Rect;
import android.util.ArraySet;

import java.util.Set;

public class SnapshotMask {
    private final Set<Rect> locations;

    private final boolean shouldSkip;

    public SnapshotMask() {
        // Defaults to an empty ArraySet and no skip.
        this(new ArraySet<>(), false);
    }

    public SnapshotMask(Set<Rect> locations, boolean shouldSkip) {
        this.locations = locations;
        this.shouldSkip = shouldSkip;
    }

    public Set<Rect> getLocations() {
        // Returns the stored set itself, so changes made by a caller show up in this mask.
        return locations;
    }

    public boolean shouldSkip() {
        return shouldSkip;
    }
}
