/*
 * Shared state for touch detectors: a weak reference to the activity so the detector does not keep
 * it alive, the label of the touched view, and private copies of key motion events.
 */
package com.tordaza.detectors;

import android.app.Activity;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public abstract class BaseTouchDetector {
    public final WeakReference<Activity> activityRef;
    public MotionEvent flingEvent;
    public MotionEvent lastEvent;
    public MotionEvent pressEvent;
    public MotionEvent scrollEvent;
    public String targetLabel;

    public BaseTouchDetector(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        targetLabel = "";
        lastEvent = null;
        pressEvent = null;
        scrollEvent = null;
        flingEvent = null;
    }

    /**
     * Recycles the old copy before storing a new one. It keeps a copy made with obtain, because
     * the system may reuse the passed event after dispatch. Passing null just clears the slot.
     */
    public final void replacePressEvent(MotionEvent event) {
        if (pressEvent != null) {
            pressEvent.recycle();
        }
        MotionEvent copy = null;
        if (event != null) {
            copy = MotionEvent.obtain(event);
        }
        pressEvent = copy;
    }
}
