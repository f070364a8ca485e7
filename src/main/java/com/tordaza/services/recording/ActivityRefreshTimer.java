/*
 * One-shot 1.5-second countdown whose 100 ms ticks do nothing; on expiry it stores the owning
 * service's current activity in ActivityHolder, clears the service's running flag and cancels the
 * service's stored timer.
 */
package com.tordaza.services.recording;

import android.app.Activity;
import android.os.CountDownTimer;

import java.lang.ref.WeakReference;

public final class ActivityRefreshTimer extends CountDownTimer {

    public final RecordingService owner;

    public ActivityRefreshTimer(RecordingService owner) {
        super(1500, 100);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        if (owner.activityTracker != null) {
            Activity currentActivity = (owner.screenState != null) ? owner.screenState.getActivity() : null;
            owner.activityTracker.getClass();
            // Held weakly so the holder doesn't keep the activity alive; null when there is no
            // screen state or no activity.
            WeakReference<Activity> activityWeakRef = (currentActivity != null) ? new WeakReference<>(currentActivity) : null;
            ActivityHolder.currentActivityRef = activityWeakRef;
        }
        owner.refreshTimerRunning = false;
        if (owner.refreshTimer != null) {
            owner.refreshTimer.cancel();
        }
    }
}
