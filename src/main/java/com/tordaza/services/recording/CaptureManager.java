/*
 * Binds the screenshot service and, once it connects, runs a daemon Timer that fires a
 * CaptureScreenshotTask at the configured interval. Each task sends frames to the service's
 * messenger and run counts to the main-thread handler. Every method is synchronized on this
 * instance, so start, stop and the connection callbacks never interleave. The bound flag ties them
 * together: it is set by start, cleared by stop, and checked by onServiceConnected.
 */
package com.tordaza.services.recording;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.tordaza.services.UEScreenshotService;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SessionUtils;
import com.tordaza.utilities.SettingsUtils;

import java.util.Timer;
import java.util.logging.Level;

/**
 * Runs the capture timer while recording: binds the screenshot service, whose messenger receives
 * the frames, then schedules a CaptureScreenshotTask at the session's interval. Run counts go to
 * the main-thread handler.
 */
public final class CaptureManager implements ServiceConnection {

    public static volatile CaptureManager instance;

    public final MainThreadHandler mainThreadHandler;
    public Context context;
    public Timer timer;
    public CaptureScreenshotTask captureTask;
    /**
     * Set from bindService's result and cleared only by stop; a connection that arrives after stop
     * finds it false and starts no timer.
     */
    public boolean bound;

    public CaptureManager(MainThreadHandler mainThreadHandler) {
        this.mainThreadHandler = mainThreadHandler;
    }

    /**
     * Frames start once the service is connected; a second call while running does nothing.
     */
    public synchronized void start(Context context) {
        if (bound) return;
        // The application context is kept so that the binding does not hold on to an activity
        // passed in.
        this.context = context.getApplicationContext();
        // When bindService returns false, bound stays false, so a later start call tries again.
        bound = this.context.bindService(new Intent(this.context, UEScreenshotService.class), this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            SdkLogger.logger.log(Level.WARNING, "Screenshot service could not be bound");
        }
    }

    public synchronized void stop() {
        // The timer is cancelled before unbinding, so no task keeps sending to a service that is
        // going away.
        cancelTimer();
        if (bound) {
            bound = false;
            try {
                // unbindService throws when the connection is not registered; that is logged and
                // ignored.
                context.unbindService(this);
            } catch (Exception e) {
                SdkLogger.logger.log(Level.INFO, "Screenshot service was not bound: " + e.getMessage());
            }
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        if (!bound) return;
        // Without this, a reconnect would leave the old timer running next to the new one.
        cancelTimer();
        // Timer.schedule rejects periods of 0 or less, so the interval is clamped; for example, a
        // configured 0 becomes 1 ms.
        int interval = Math.max(1, SessionUtils.getScreenshotTimeInterval(context, SettingsUtils.getAppConfig(context)));
        captureTask = new CaptureScreenshotTask(new Messenger(mainThreadHandler), new Messenger(service));
        // The timer thread is a daemon named "ue_capture", so it does not keep the process alive.
        timer = new Timer("ue_capture", true);
        // A delay of 0 takes the first frame immediately, then one frame every interval
        // milliseconds.
        timer.schedule(captureTask, 0, interval);
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // bound stays true here, so when Android reconnects the service, onServiceConnected starts
        // a fresh timer.
        cancelTimer();
    }

    /**
     * Nulling both fields makes repeated calls harmless.
     */
    public synchronized void cancelTimer() {
        if (captureTask != null) {
            captureTask.cancel();
            captureTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
