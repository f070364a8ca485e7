/*
 * Wraps an activity window's callback so every call still reaches the app's own callback while
 * input is watched for recording. Key, touch, trackball and generic-motion dispatches restart the
 * inactivity timer, and touches also go to a gesture detector that calls back into the swipe and
 * pinch handlers. Gestures become tasks queued on the recording service, which run the static
 * notify methods; these clear the shared pending fields. Taps held for rage-tap detection stay in
 * tapHistory until they expire, a main-thread handler prunes them, or they are reported together
 * as one rage tap.
 */
package com.tordaza.models.recording;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.tordaza.ErrorFormatter;
import com.tordaza.detectors.BaseTouchDetector;
import com.tordaza.detectors.GestureEndListener;
import com.tordaza.detectors.GestureStartListener;
import com.tordaza.detectors.GestureTouchDetector;
import com.tordaza.detectors.ScaleListener;
import com.tordaza.detectors.TouchDetector;
import com.tordaza.interfaces.recording.CrashListener;
import com.tordaza.interfaces.recording.RecordingOptions;
import com.tordaza.models.recording.enums.EventType;
import com.tordaza.networkmodels.tasklist.AppConfig;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SettingsUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class UEWindowCallback implements Window.Callback, GestureStartListener, ScaleListener, GestureEndListener {

    /**
     * Static, so one gate is shared by every wrapped window: a swipe start sets it busy, and a
     * swipe end or a pinch or zoom sets it free again.
     */
    public static final GestureGate mainGate = new GestureGate(Looper.getMainLooper());
    /**
     * Only the first instance loads the rage-tap defaults, so values the statics hold later are
     * not reset by the next window that is wrapped.
     */
    public static boolean defaultsSet = false;

    /**
     * Static state shared by all windows; each notify method clears the flag and event for the
     * kind it has just recorded, after the service call returns.
     */
    public static boolean backKeyPending, firstTapPending, secondTapPending, screenEventPending, swipePending;
    /**
     * swipeStartEvent and swipeEndEvent hold the detector's own press and scroll events, not
     * copies.
     */
    public static MotionEvent backKeyEvent, firstTapEvent, secondTapEvent, screenEvent, swipeStartEvent, swipeEndEvent;
    public static boolean isLongPress;
    public static MotionEvent longPressEvent;

    /**
     * Holds the last captured target label while recording is enabled; both a finished input
     * record and a back press reset it to empty.
     */
    public static String currentObjectName = "";
    public final RecordingService recordingService;
    public final CountDownTimer inactivityTimer;
    public final Window.Callback wrappedCallback;
    public final GestureTouchDetector gestureDetector;
    /**
     * Read once from the stored app config; false when the config is absent or has no valid
     * Android settings, which means no target labels are captured.
     */
    public final boolean recordingEnabled;
    public final String activityName;
    public final Context appContext;
    /**
     * Copy-on-write, so samples can be removed inside the for-each loops, which walk a snapshot.
     * Every sample that leaves the list has its MotionEvent recycled first.
     */
    public final CopyOnWriteArrayList<TouchSample> tapHistory;
    public final Handler handler;
    /**
     * A single instance, so removeCallbacks can cancel the prune that is already pending before a
     * new one is posted.
     */
    public final Runnable cooldownRunnable;
    /**
     * The wrapped callback's answer for the latest touch; the next recordGestureEvent reads it and
     * then resets it to false.
     */
    public boolean touchHandled;
    /**
     * Starting at zero lets the first input restart the timer, because uptime is then far past 500
     * ms.
     */
    public long lastTimerRestartTime = 0;
    /**
     * Set in the constructor to minus the cooldown, so the first tap never falls inside the
     * cooldown.
     */
    public long lastRageTapTime;
    public static int rageTapCount;
    public static int rageTapRadiusDp;
    public static long rageTapWindowMs;
    public static long rageTapCooldownMs;

    public UEWindowCallback(Window.Callback callback, Activity activity, RecordingService recordingService, CountDownTimer inactivityTimer) {
        wrappedCallback = callback;
        gestureDetector = new GestureTouchDetector(activity, this, this, this);
        touchHandled = false;

        this.recordingService = recordingService;
        activityName = activity.getClass().getSimpleName();

        this.inactivityTimer = inactivityTimer;

        // Recording stays off unless the config is present and valid.
        boolean isRecordingEnabled = false;
        AppConfig appConfig = SettingsUtils.getAppConfig(activity.getApplicationContext());
        if (appConfig != null && appConfig.isValidAndroidSettingsPresent()) {
            isRecordingEnabled = appConfig.getPlugSettings().getObservability().getAndroidConfig().isAutoReadEvent();
        }
        recordingEnabled = isRecordingEnabled;

        // Defaults: three weighted taps within 40 dp of each other inside 1000 ms make a rage tap,
        // and then taps are ignored for 2000 ms.
        if (!defaultsSet) {
            rageTapCount = 3;
            rageTapRadiusDp = 40;
            rageTapWindowMs = 1000L;
            rageTapCooldownMs = 2000L;
            defaultsSet = true;
        }

        appContext = activity.getApplicationContext();
        tapHistory = new CopyOnWriteArrayList<>();
        // With the 2000 ms cooldown, currentTime - (-2000) is at least 2000 for any non-negative
        // time, so the first check passes.
        lastRageTapTime = -rageTapCooldownMs;
        // Bound to the main looper, so pruneTapHistory always runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        cooldownRunnable = this::pruneTapHistory;
    }

    /**
     * Runs later as a task on the recording service, not on the thread that queued it. After the
     * record call it clears the pending state for single taps, double taps, back presses and long
     * presses; any other type, such as a rage tap, only resets the name. An exception is logged,
     * so the record call's failure leaves the pending state as it was.
     */
    public static void notifyInputEvent(CrashListener listener, EventType eventType, String objectName, InputEvent inputEvent, RecordingOptions options) {
        try {
            ((RecordingService) listener).recordInputEvent(eventType, objectName, inputEvent, options);
            currentObjectName = "";
            switch (eventType) {
                case SINGLE_TAP:
                    firstTapPending = false;
                    firstTapEvent = null;
                    return;
                case DOUBLE_TAP:
                    secondTapPending = false;
                    secondTapEvent = null;
                    return;
                case BACK_BUTTON_PRESSED:
                    backKeyPending = false;
                    backKeyEvent = null;
                    return;
                case LONG_PRESS:
                    isLongPress = false;
                    longPressEvent = null;
                    return;
                default:
            }
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - notifyEventAndResetObjectName : ")));
            e.printStackTrace();
        }
    }

    /**
     * Records a pinch or zoom and clears the pending screen-event state; an exception is only
     * logged.
     */
    public static void notifyScreenEvent(CrashListener listener, EventType eventType, String objectName, MotionEvent motionEvent) {
        try {
            ((RecordingService) listener).recordScaleEvent(eventType, objectName, motionEvent);
            screenEventPending = false;
            screenEvent = null;
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - onScEn : ")));
            e.printStackTrace();
        }
    }

    /**
     * Records a swipe from its start and end events and clears the pending swipe state; an
     * exception is only logged.
     */
    public static void notifySwipeEvent(CrashListener listener, String objectName, MotionEvent startEvent, MotionEvent endEvent) {
        try {
            ((RecordingService) listener).recordSwipeEvent(EventType.SWIPE, startEvent, endEvent, objectName);
            swipePending = false;
            swipeStartEvent = null;
            swipeEndEvent = null;
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - onFl : ")));
            e.printStackTrace();
        }
    }

    /**
     * Restarts at most once per 500 ms of uptime: input at 1000, 1300 and 1600 ms restarts at
     * 1000, skips 1300 (300 < 500) and restarts at 1600. Cancel then start runs the countdown
     * again from its full length.
     */
    public final void restartInactivityTimer() {
        long currentTime = SystemClock.uptimeMillis();
        if (currentTime - lastTimerRestartTime >= 500) {
            lastTimerRestartTime = currentTime;
            if (inactivityTimer != null) {
                inactivityTimer.cancel();
                inactivityTimer.start();
            }
        }
    }

    /**
     * Reports every sample older than the window as an ordinary gesture with the detector's target
     * label, recycles its event, then reschedules itself while samples remain.
     */
    public final void pruneTapHistory() {
        // Nothing to prune means no reschedule either, so the self-repeating chain stops here.
        if (tapHistory.isEmpty()) {
            return;
        }
        long currentTime = System.currentTimeMillis();

        // A sample expires only when strictly older than the window: with 1000 ms, a tap from 1100
        // ms ago is reported, one from exactly 1000 ms ago is kept.
        for (TouchSample sample : tapHistory) {
            if (currentTime - sample.timestampMs > rageTapWindowMs) {
                recordGestureEvent(sample.eventType, sample.motionEvent, gestureDetector);
                if (sample.motionEvent != null) {
                    try {
                        sample.motionEvent.recycle();
                    } catch (RuntimeException e) {
                    }
                }
                tapHistory.remove(sample);
            }
        }

        // The pending run is removed before posting, so this path leaves at most one run queued,
        // 100 ms after the window.
        if (!tapHistory.isEmpty()) {
            handler.removeCallbacks(cooldownRunnable);
            handler.postDelayed(cooldownRunnable, rageTapWindowMs + 100);
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        restartInactivityTimer();
        // Only the down action is recorded, so one back press gives one event, not one for down
        // and one for up. A null detector means the label is empty.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            recordGestureEvent(EventType.BACK_BUTTON_PRESSED, event,null);
            currentObjectName = "";
        }
        try {
            // An exception from the app's callback is logged and the key reported as not handled.
            return wrappedCallback.dispatchKeyEvent(event);
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - dKSE : ")));
            return false;
        }
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        restartInactivityTimer();
        try {
            return wrappedCallback.dispatchKeyShortcutEvent(event);
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - dKSE : ")));
            return false;
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        restartInactivityTimer();
        try {
            // The app sees the event before the detector, so any gesture the detector records for
            // this event reads the app's result from touchHandled.
            touchHandled = wrappedCallback.dispatchTouchEvent(event);
            gestureDetector.dispatchTouchEvent(event);
            return touchHandled;
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - dTE : ")));
            return false;
        }
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        restartInactivityTimer();
        try {
            return wrappedCallback.dispatchTrackballEvent(event);
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - dTrackE : ")));
            return false;
        }
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        restartInactivityTimer();
        // Starting false means that if the app's callback throws, the event counts as not handled;
        // if only the detector throws, the app's answer is still returned.
        boolean handled = false;
        try {
            handled = wrappedCallback.dispatchGenericMotionEvent(event);
            gestureDetector.dispatchGenericMotionEvent(event);
            return handled;
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - dGME : ")));
            return handled;
        }
    }

    /**
     * Accessibility events do not count as user input, so the inactivity timer is not restarted.
     */
    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        try {
            return wrappedCallback.dispatchPopulateAccessibilityEvent(event);
        } catch (Exception e) {
            SdkLogger.logger.log(Level.SEVERE, ErrorFormatter.format(e, new StringBuilder("ex : WC - dPAE : ")));
            return false;
        }
    }

    /**
     * The panel, menu, window-state and action-mode callbacks below pass straight through with no
     * recording and no exception handling, so anything the app's callback throws reaches the
     * caller.
     */
    @Override
    public final View onCreatePanelView(int featureId) {
        return wrappedCallback.onCreatePanelView(featureId);
    }

    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrappedCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        return wrappedCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        return wrappedCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrappedCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        wrappedCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public final void onContentChanged() {
        wrappedCallback.onContentChanged();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        wrappedCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final void onAttachedToWindow() {
        wrappedCallback.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        wrappedCallback.onDetachedFromWindow();
    }

    @Override
    public final void onPanelClosed(int featureId, Menu menu) {
        wrappedCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return wrappedCallback.onSearchRequested();
    }

    @Override
    public final boolean onSearchRequested(SearchEvent event) {
        // The SearchEvent overload exists from API 23; on older releases the call is not forwarded
        // and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return wrappedCallback.onSearchRequested(event);
        }
        return false;
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return wrappedCallback.onWindowStartingActionMode(callback);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // The typed overload exists from API 23; older releases get null and no forwarding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return wrappedCallback.onWindowStartingActionMode(callback, type);
        }
        return null;
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        wrappedCallback.onActionModeStarted(mode);
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        wrappedCallback.onActionModeFinished(mode);
    }

    @Override
    public final void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        // Keyboard shortcut groups exist from API 24; on older releases nothing is forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wrappedCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
        }
    }

    @Override
    public final void onPointerCaptureChanged(boolean hasCapture) {
        // Pointer capture exists from API 26; on older releases the change is not forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wrappedCallback.onPointerCaptureChanged(hasCapture);
        }
    }

    public final void recordGestureEvent(EventType eventType, InputEvent inputEvent, TouchDetector detector) {
        // capturedTouch tells whether the app left a touch unhandled: a touch the app consumed
        // gives false, one it ignored gives true, and a key event always gives false.
        boolean capturedTouch,
                isKey = inputEvent instanceof KeyEvent;

        if (isKey) {
            capturedTouch = false;
        } else {
            capturedTouch = !touchHandled;
        }
        // Resetting here means a second gesture recorded before the next dispatch, such as an
        // expired tap reported by the prune, reports capturedTouch true.
        touchHandled = false;

        String screenName;
        // With no current screen name the activity's simple class name is used instead.
        screenName = (ScreenState.currentScreenName != null) ? ScreenState.currentScreenName : "";

        if (screenName.isEmpty()) {
            screenName = activityName;
        }

        String capturedLabel = "";
        // With recording disabled the label stays empty and currentObjectName keeps its old value.
        if (recordingEnabled) {
            capturedLabel = (detector == null) ? "" : ((BaseTouchDetector) detector).targetLabel;
            currentObjectName = capturedLabel;
        }

        RecordingOptions options = new RecordingOptions(capturedLabel, capturedTouch);

        // With no service nothing is queued, yet touchHandled has already been reset and the label
        // stored.
        if (recordingService != null) {
            final String pageCopy = screenName;
            // A touch is queued as a copy: the caller recycles its own event after this returns.
            final InputEvent eventCopy = (inputEvent instanceof MotionEvent) ? MotionEvent.obtain((MotionEvent) inputEvent) : inputEvent;
            // The screen name goes to notifyInputEvent as its objectName; a key event is queued as
            // is, without a copy.
            recordingService.executeTask(() -> notifyInputEvent(recordingService, eventType, pageCopy, eventCopy, options));
        }
    }

    // Collects taps and reports a rage tap once enough of them land within the radius inside the time window.
    public final void detectRageTap(MotionEvent motionEvent, GestureTouchDetector detector, EventType eventType) {
        // A null event is ignored: nothing is stored or recorded.
        if (motionEvent == null) return;

        long currentTime = System.currentTimeMillis();

        // Inside the cooldown a tap is dropped entirely, neither stored nor recorded: after a rage
        // tap at 5000 ms, a tap at 6500 ms (1500 < 2000) is ignored and one at 7000 ms is
        // accepted.
        if (currentTime - lastRageTapTime < rageTapCooldownMs) {
            return;
        }

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        // A double tap counts twice, so with the default count of 3 a double tap plus a single tap
        // is already enough.
        int tapWeight = (eventType == EventType.DOUBLE_TAP) ? 2 : 1;
        // The sample keeps the caller's event object itself, not a copy; from here on the history
        // recycles it.
        tapHistory.add(new TouchSample(x, y, currentTime, motionEvent, eventType, tapWeight));

        // Expired samples are reported one by one as ordinary gestures, using the label of the
        // detector passed in now.
        for (TouchSample sample : tapHistory) {
            if (currentTime - sample.timestampMs > rageTapWindowMs) {
                recordGestureEvent(sample.eventType, sample.motionEvent, detector);
                if (sample.motionEvent != null) {
                    try {
                        sample.motionEvent.recycle();
                    } catch (RuntimeException e) {
                    }
                }
                tapHistory.remove(sample);
            }
        }

        // Each accepted tap pushes the prune to 1100 ms later by default, so a lone tap is still
        // reported once it expires.
        handler.removeCallbacks(cooldownRunnable);
        handler.postDelayed(cooldownRunnable, rageTapWindowMs + 100);

        // Example: one double tap (weight 2) and one single tap (weight 1) sum to 3.
        int tapCount = 0;
        for (TouchSample sample : tapHistory) {
            tapCount += sample.tapWeight;
        }

        if (tapCount >= rageTapCount && !tapHistory.isEmpty()) {
            TouchSample firstTap;
            // If the list has been emptied by this point, the method ends without reporting
            // anything.
            try {
                firstTap = tapHistory.get(0);
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            float firstX = firstTap.positionX;
            float firstY = firstTap.positionY;
            // The radius is in dp and is turned into pixels with the display density: 40 dp at
            // density 2.0 is 80 px.
            float radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rageTapRadiusDp, appContext.getResources().getDisplayMetrics());

            // Every sample must lie within the radius of the oldest one. With taps at (100,100)
            // and (160,160) the distance is about 84.9 px, over 80, so nothing is reported and the
            // history is kept, to be reported tap by tap as the samples expire.
            for (TouchSample sample : tapHistory) {
                float sampleX = sample.positionX;
                float sampleY = sample.positionY;
                float distance = (float) Math.sqrt((sampleX - firstX) * (sampleX - firstX) + (sampleY - firstY) * (sampleY - firstY));

                if (distance > radiusPx) {
                    return;
                }
            }

            // Starts the cooldown that the check near the top of this method enforces.
            lastRageTapTime = currentTime;

            if (tapHistory.isEmpty()) return;

            TouchSample oldestTap = tapHistory.get(0);
            // One rage tap is recorded with the oldest tap's event, and the taps in it are never
            // reported on their own. recordGestureEvent has already copied that event, so
            // recycling all of them right afterwards is fine.
            recordGestureEvent(EventType.RAGE_TAP, oldestTap.motionEvent, detector);
            for (TouchSample s : tapHistory) {
                if (s.motionEvent != null) {
                    try {
                        s.motionEvent.recycle();
                    } catch (RuntimeException e) { }
                }
            }
            tapHistory.clear();
            // The history is empty, so the pending prune would find nothing to do.
            handler.removeCallbacks(cooldownRunnable);
        }
    }

    @Override
    public final void onSwipeStart(GestureTouchDetector detector) {
        synchronized (this) {
            // The gate is marked busy for the whole swipe; onSwipeEnd and onPinchZoom set it free
            // again.
            mainGate.setGestureInProgress(true);
        }
        swipePending = true;
        swipeStartEvent = detector.pressEvent;
        swipeEndEvent = detector.scrollEvent;

        if (recordingService != null) {
            // The service is told the swipe has begun now, before the swipe is recorded when it
            // ends.
            recordingService.onSwipeStarted();
        }
    }

    @Override
    public final void onSwipeEnd(GestureTouchDetector detector) {
        // Unlike pinch and zoom, an empty screen name here is passed as is, not replaced by the
        // activity name.
        String page = (ScreenState.currentScreenName != null) ? ScreenState.currentScreenName : "";

        // Copies without history, so the queued task holds events of its own, separate from the
        // detector's press and fling events.
        final MotionEvent startEvCopy = MotionEvent.obtainNoHistory(detector.pressEvent);
        final MotionEvent endEvCopy = MotionEvent.obtainNoHistory(detector.flingEvent);

        if (recordingService != null) {
            recordingService.executeTask(() -> notifySwipeEvent(recordingService, page, startEvCopy, endEvCopy));
        }
        synchronized (this) {
            // The gate is set free after the task is queued, not after it has run.
            mainGate.setGestureInProgress(false);
        }
    }

    @Override
    public final void onPinchZoom(GestureTouchDetector detector) {
        String page = (ScreenState.currentScreenName != null) ? ScreenState.currentScreenName : "";
        if (page.isEmpty()) {
            page = activityName;
        }

        // A history-free copy of the last event, moved to the scale gesture's focus point so the
        // record shows where the pinch or zoom was centred.
        MotionEvent evCopy = MotionEvent.obtainNoHistory(detector.lastEvent);
        evCopy.setLocation(detector.scaleDetector.getFocusX(), detector.scaleDetector.getFocusY());
        // Fingers that ended closer than they began are a PINCH, otherwise a ZOOM. The scale
        // detector's own factor is back at 1.0 by the time the scale ends, so the spans are compared.
        EventType zoomType = (detector.scaleDetector.getCurrentSpan() < detector.scaleStartSpan) ? EventType.PINCH : EventType.ZOOM;

        if (recordingService != null) {
            final String pageCopy = page;
            recordingService.executeTask(() -> notifyScreenEvent(recordingService, zoomType, pageCopy, evCopy));
        }
        synchronized (this) {
            // Freed here as well, because a pinch or zoom also ends any gesture the gate marked
            // busy.
            mainGate.setGestureInProgress(false);
        }
    }
}
