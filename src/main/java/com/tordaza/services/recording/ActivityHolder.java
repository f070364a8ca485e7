package com.tordaza.services.recording;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity seen by the last ActivityRefreshTimer run; null when there was none.
 */
public abstract class ActivityHolder {
    public static volatile WeakReference<Activity> currentActivityRef;
}
