/*
 * Pairs an activity with an event type, holding the activity only weakly so the pair does not keep
 * an ended activity reachable.
 */
package com.tordaza.models.recording;

import android.app.Activity;

import com.tordaza.models.recording.enums.EventType;

import java.lang.ref.WeakReference;

public final class ActivityEventRef {
    public final WeakReference<Activity> activityRef;
    public EventType eventType;

    public ActivityEventRef(Activity activity, EventType eventType) {
        this.activityRef = new WeakReference<>(activity);
        this.eventType = eventType;
    }
}
