package com.tordaza.models.recording;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells the frame capture whether a gesture is moving the screen: state is 0 when idle, 1 while a
 * continuous gesture (swipe, fling, pinch) is in progress and 2 for a short while after a discrete
 * one (tap, long press). Frames are skipped while state is not 0.
 */
public final class GestureGate {
    /**
     * How long a discrete gesture keeps the gate marked before it returns to 0 on the looper.
     */
    private static final long DISCRETE_GESTURE_MS = 300L;

    private final Handler handler;
    public volatile int state;
    private final Runnable settleRunnable;

    public GestureGate(Looper looper) {
        handler = new Handler(looper);
        state = 0;
        // Kept as one Runnable instance so removeCallbacks can cancel exactly what was posted.
        settleRunnable = this::settle;
    }

    /**
     * true marks a continuous gesture in progress; false ends it and the gate returns to 0 at once.
     */
    public synchronized void setGestureInProgress(boolean inProgress) {
        handler.removeCallbacks(settleRunnable);
        state = inProgress ? 1 : 0;
    }

    /**
     * Called when a continuous gesture starts (true) or stops (false).
     */
    public void onContinuousGesture(boolean started) {
        setGestureInProgress(started);
    }

    /**
     * Marks the gate for DISCRETE_GESTURE_MS, unless a continuous gesture already holds it; a
     * later discrete gesture starts the time again.
     */
    public synchronized void onDiscreteGesture() {
        if (state == 1) {
            return;
        }
        state = 2;
        handler.removeCallbacks(settleRunnable);
        handler.postDelayed(settleRunnable, DISCRETE_GESTURE_MS);
    }

    // A continuous gesture that started in the meantime keeps the gate.
    private synchronized void settle() {
        if (state == 2) {
            state = 0;
        }
    }
}
