/*
 * Counts down a stretch of inactivity and, when it runs out, reports the timeout to the shared
 * lifecycle's recording service and stops the session timer. Ticks do nothing; all the work is
 * done in onFinish under the lifecycle's inactivity lock.
 */
package com.tordaza.models.recording;

import android.os.CountDownTimer;

import com.tordaza.utilities.SdkLogger;

import java.util.logging.Level;

public final class InactivityTimer extends CountDownTimer {

    public final RecordingLifecycle delegate;

    /**
     * tickIntervalMs is the tick interval; ticks are ignored and only the finish matters.
     */
    public InactivityTimer(RecordingLifecycle delegate, long durationMs, long tickIntervalMs) {
        super(durationMs, tickIntervalMs);
        this.delegate = delegate;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    public final void onFinish() {
        // If another holder already has the lock, this timeout is only logged and dropped, not
        // waited for.
        if (delegate.inactivityTimerLock.tryLock()) {
            try {
                if (delegate.inactivityTimer != null) {
                    delegate.inactivityTimer.cancel();
                }
                delegate.recordingService.onInactivityTimeout();

                // Clearing the field also makes a later session-timer finish do nothing, since
                // that handler checks for null.
                if (delegate.sessionTimer != null) {
                    delegate.sessionTimer.cancel();
                    delegate.sessionTimer = null;
                }
            } finally {
                delegate.inactivityTimerLock.unlock();
            }
        } else {
            SdkLogger.logger.log(Level.INFO, "UALC: cICDT: Lock is already acquired.");
        }
    }
}
