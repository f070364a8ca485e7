/*
 * Keeps the shared lifecycle's sessionTimeLeft current and ends the session through its recording
 * service. Both callbacks take the lifecycle's session-timer lock with tryLock, so while another
 * holder has it a tick or the finish is skipped and only logged, instead of waiting.
 */
package com.tordaza.models.recording;

import android.os.CountDownTimer;

import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.SdkLogger;

import java.util.logging.Level;

/*
 * Ticks every 100ms storing the remaining time; on finish the recording service is notified.
 */
public final class RecordingTickTimer extends CountDownTimer {

    public final RecordingLifecycle delegate;

    public RecordingTickTimer(RecordingLifecycle delegate, long durationMs) {
        super(durationMs, 100);
        this.delegate = delegate;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // A skipped tick leaves the older value in place until a later tick gets the lock.
        if (delegate.sessionTimerLock.tryLock()) {
            try {
                delegate.sessionTimeLeft = millisUntilFinished;
            } finally {
                delegate.sessionTimerLock.unlock();
            }
        } else {
            SdkLogger.logger.log(Level.INFO, "UALC: cMCDT: oT: Lock is already acquired.");
        }
    }

    @Override
    public final void onFinish() {
        if (delegate.sessionTimerLock.tryLock()) {
            try {
                // A null sessionTimer, as the inactivity timeout leaves it, turns the finish into
                // a no-op, so a session already stopped for inactivity is not also reported as
                // finished.
                if (delegate.sessionTimer != null) {
                    delegate.sessionTimer.cancel();
                    RecordingService service = delegate.recordingService;
                    // The service is told of the finish before its sessionTimerFinished flag is
                    // set.
                    service.onSessionTimerFinished();
                    service.sessionTimerFinished = true;
                }
            } finally {
                delegate.sessionTimerLock.unlock();
            }
        } else {
            SdkLogger.logger.log(Level.INFO, "UALC: cMCDT: oF: Lock is already acquired.");
        }
    }
}
