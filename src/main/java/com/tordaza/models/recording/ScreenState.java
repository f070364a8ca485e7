package com.tordaza.models.recording;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The screen being recorded: the resumed activity (held weakly) and the current screen name that
 * gestures and screen reports carry.
 */
public final class ScreenState {

    public static volatile String currentScreenName;

    /**
     * True from an activity's pause until the next one resumes, while frames are held back.
     */
    public static volatile boolean transitioning;

    public static volatile WeakReference<Activity> activityRef;

    public static Activity getActivity() {
        WeakReference<Activity> ref = activityRef;
        return ref == null ? null : ref.get();
    }
}
