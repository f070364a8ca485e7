/*
 * Turns raw touch events from an activity window into gesture reports for recording.
 * dispatchTouchEvent copies each event and feeds the scale detector and, in some cases, the
 * gesture detector. It tracks velocity, and on a finger lift it closes any scroll or fling. The
 * detectors call the listener methods here, which update the stored event copies and flingState,
 * then call the window callbacks or set static fields and mainGate on UEWindowCallback. Each
 * callback list holds the single callback passed to the constructor, and every entry is cast to
 * UEWindowCallback when used.
 */
package com.tordaza.detectors;

import android.app.Activity;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;

import com.tordaza.models.recording.UEWindowCallback;
import com.tordaza.models.recording.enums.EventType;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class GestureTouchDetector extends BaseTouchDetector implements TouchDetector, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
    public final GestureDetector gestureDetector;
    /**
     * 0 when idle, 1 while scrolling and 2 after a fling. dispatchTouchEvent sets it back to 0 on
     * the lift that ends a scroll or fling.
     */
    public int flingState;
    public final ScaleGestureDetector scaleDetector;
    // The span when the current scale began; onPinchZoom compares the last span with it.
    public float scaleStartSpan;
    /**
     * Lives from a DOWN to the next UP or CANCEL and is null between gestures.
     */
    public VelocityTracker velocityTracker;
    /**
     * Entries are cast to UEWindowCallback wherever they are used, so adding any other listener
     * type would cause a ClassCastException.
     */
    public final ArrayList<GestureStartListener> scrollCallbacks;
    public final ArrayList<ScaleListener> scaleCallbacks;
    public final ArrayList<GestureEndListener> tapCallbacks;

    /**
     * Both detectors use the activity's base context. Registering this object as the double-tap
     * listener is what routes confirmed single taps and double taps here.
     */
    public GestureTouchDetector(Activity activity, UEWindowCallback scrollCallback, UEWindowCallback scaleCallback, UEWindowCallback tapCallback) {
        super(activity);
        scaleDetector = new ScaleGestureDetector(activity.getBaseContext(), this);
        gestureDetector = new GestureDetector(activity.getBaseContext(), this);
        scrollCallbacks = new ArrayList<>();
        scaleCallbacks = new ArrayList<>();
        tapCallbacks = new ArrayList<>();
        flingState = 0;
        gestureDetector.setOnDoubleTapListener(this);
        scrollCallbacks.add(scrollCallback);
        scaleCallbacks.add(scaleCallback);
        tapCallbacks.add(tapCallback);
    }

    // Stores the text of the pressed, selected or hovered touchable view as the target label
    public final void captureTouchedLabel() {
        // Any exception is printed and swallowed, and targetLabel keeps whatever was last
        // assigned.
        try {
            // The weak reference gives null once the activity has been collected, and then nothing
            // changes.
            Activity activity = activityRef.get();
            if (activity != null) {
                Window window = activity.getWindow();
                if (ViewUtils.isWindowVisible(window)) {
                    // Walks every touchable view under the root. If several are pressed, selected
                    // or hovered, the last one in the list sets the label; if none is, the
                    // previous label stays.
                    Iterator<View> it = window.getDecorView().getRootView().getTouchables().iterator();
                    while (it.hasNext()) {
                        View view = it.next();
                        if (view.isPressed() || view.isSelected() || view.isHovered()) {
                            String label = ViewUtils.getViewText(view);
                            // A 100-character text becomes its first 90 characters plus "...", 93
                            // characters in all.
                            if (label.length() > 90) {
                                label = label.substring(0, 90) + "...";
                            }
                            targetLabel = label;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether a detector consumed the event; a null event returns false and changes
     * nothing.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled;
        if (event == null) {
            return false;
        }
        // lastEvent must always be a private copy of the newest event, so the previous copy is
        // recycled before replacing it.
        if (this.lastEvent != null) {
            this.lastEvent.recycle();
        }
        this.lastEvent = MotionEvent.obtain(event);
        // Each gesture starts with a fresh press copy on ACTION_DOWN.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            replacePressEvent(event);
        }
        // When the scale detector's return value equals its in-progress state, the event counts as
        // handled and the gesture detector does not see it. Otherwise the gesture detector's
        // result is used.
        if (this.scaleDetector.onTouchEvent(event) == this.scaleDetector.isInProgress()) {
            handled = true;
        } else {
            handled = this.gestureDetector.onTouchEvent(event);
        }
        // The tracker is obtained or cleared on DOWN and fed on MOVE. On UP or CANCEL
        // it is fed, computed in pixels per second, recycled and nulled. A MOVE with no tracker is
        // ignored.
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            } else {
                // Reuses the tracker from the last gesture; clear drops its old samples before
                // this DOWN is added.
                this.velocityTracker.clear();
            }
            this.velocityTracker.addMovement(event);
        } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            if (this.velocityTracker != null) {
                this.velocityTracker.addMovement(event);
                this.velocityTracker.computeCurrentVelocity(1000);
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            if (this.velocityTracker != null) {
                this.velocityTracker.addMovement(event);
            }
        }
        // Only an UP or CANCEL that ends a scroll or fling reports swipe end. Afterwards every
        // stored copy is recycled and nulled, so the next gesture starts empty.
        boolean swiping = this.flingState == 1 || this.flingState == 2;
        // The gesture detector has already seen this event above, so an onFling for this UP has
        // already set flingState to 2. For example, after a scroll (state 1) or a fling (state 2),
        // the lift copies the UP into flingEvent, resets the state and calls onSwipeEnd on each
        // scroll callback. A plain tap leaves the state at 0 and skips this block.
        if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && swiping) {
            if (this.flingEvent != null) {
                this.flingEvent.recycle();
            }
            this.flingEvent = MotionEvent.obtain(event);
            // swiping was read before this reset, so the inner check still sees the state as it
            // was at the lift.
            if (this.flingState != 0) {
                this.flingState = 0;
            }
            // Listeners can read flingEvent, the UP or CANCEL copy, only during onSwipeEnd,
            // because it is recycled right after.
            if (swiping) {
                for (GestureStartListener gestureStartListener : this.scrollCallbacks) {
                    ((UEWindowCallback) gestureStartListener).onSwipeEnd(this);
                }
            }
            // Dropping the copies here means the next gesture cannot see events from this one, and
            // listeners must copy anything they want to keep.
            replacePressEvent(null);
            if (this.scrollEvent != null) {
                this.scrollEvent.recycle();
            }
            this.scrollEvent = null;
            if (this.flingEvent != null) {
                this.flingEvent.recycle();
            }
            this.flingEvent = null;
            if (this.lastEvent != null) {
                this.lastEvent.recycle();
            }
            this.lastEvent = null;
        }
        return handled;
    }

    /**
     * Hover and other non-touch input go only to the gesture detector, and only on API 23 and up,
     * where GestureDetector.onGenericMotionEvent exists.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return this.gestureDetector.onGenericMotionEvent(event);
    }

    /**
     * Stores the DOWN as the press copy again. Returning false tells the gesture detector this
     * listener did not consume the DOWN.
     */
    public boolean onDown(MotionEvent event) {
        replacePressEvent(event);
        return false;
    }

    public void onShowPress(MotionEvent event) {
    }

    /**
     * Only records the label. The tap itself is reported in onSingleTapConfirmed, which the
     * gesture detector does not call when a second tap follows.
     */
    public boolean onSingleTapUp(MotionEvent event) {
        captureTouchedLabel();
        return false;
    }

    /**
     * Ignored while a pinch is in progress. On the first scroll step of a gesture, while
     * scrollEvent is still null, it opens the continuous-gesture gate once per callback. Every
     * step refreshes the press and scroll copies, sets flingState to 1 and calls onSwipeStart, so
     * onSwipeStart fires on each scroll step, not only the first.
     */
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        if (downEvent == null || moveEvent == null || this.scaleDetector.isInProgress()) {
            return false;
        }
        if (this.scrollEvent == null) {
            for (GestureStartListener gestureStartListener : this.scrollCallbacks) {
                UEWindowCallback uewindowCallback = (UEWindowCallback) gestureStartListener;
                synchronized (uewindowCallback) {
                    UEWindowCallback.mainGate.onContinuousGesture(true);
                }
            }
        }
        replacePressEvent(downEvent);
        if (this.scrollEvent != null) {
            this.scrollEvent.recycle();
        }
        this.scrollEvent = MotionEvent.obtain(moveEvent);
        if (1 != this.flingState) {
            this.flingState = 1;
        }
        for (GestureStartListener gestureStartListener : this.scrollCallbacks) {
            ((UEWindowCallback) gestureStartListener).onSwipeStart(this);
        }
        return true;
    }

    /**
     * The same pressEvent object goes to every callback and into the static longPressEvent. The
     * next replacePressEvent recycles it, so holders must copy it before then.
     */
    public void onLongPress(MotionEvent event) {
        replacePressEvent(event);
        captureTouchedLabel();
        for (GestureEndListener gestureEndListener : this.tapCallbacks) {
            UEWindowCallback uewindowCallback = (UEWindowCallback) gestureEndListener;
            MotionEvent longPressEvent = this.pressEvent;
            UEWindowCallback.isLongPress = true;
            UEWindowCallback.longPressEvent = longPressEvent;
            synchronized (uewindowCallback) {
                UEWindowCallback.mainGate.onDiscreteGesture();
            }
            uewindowCallback.recordGestureEvent(EventType.LONG_PRESS, longPressEvent, this);
        }
    }

    /**
     * The gesture detector calls this on a fast lift, before dispatchTouchEvent's swipe-end check
     * for the same UP. Setting flingState to 2 makes that check fire even when no scroll came
     * before. The move copy stored here is then replaced by the UP copy.
     */
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        for (GestureStartListener gestureStartListener : this.scrollCallbacks) {
            UEWindowCallback uewindowCallback = (UEWindowCallback) gestureStartListener;
            synchronized (uewindowCallback) {
                UEWindowCallback.mainGate.onContinuousGesture(true);
            }
        }
        replacePressEvent(downEvent);
        if (this.flingEvent != null) {
            this.flingEvent.recycle();
        }
        this.flingEvent = moveEvent != null ? MotionEvent.obtain(moveEvent) : null;
        if (2 != this.flingState) {
            this.flingState = 2;
        }
        return true;
    }

    /**
     * Publishes the press copy through the static firstTap fields. It calls onTap only when a
     * recording service is attached, and hands detectRageTap its own fresh copy so that call is
     * unaffected when pressEvent is recycled later.
     */
    public boolean onSingleTapConfirmed(MotionEvent event) {
        replacePressEvent(event);
        for (GestureEndListener gestureEndListener : this.tapCallbacks) {
            UEWindowCallback uewindowCallback = (UEWindowCallback) gestureEndListener;
            MotionEvent tapEvent = this.pressEvent;
            UEWindowCallback.firstTapPending = true;
            UEWindowCallback.firstTapEvent = tapEvent;
            synchronized (uewindowCallback) {
                UEWindowCallback.mainGate.onDiscreteGesture();
            }
            RecordingService recordingService = uewindowCallback.recordingService;
            if (recordingService != null) {
                recordingService.onTap();
            }
            uewindowCallback.detectRageTap(MotionEvent.obtain(tapEvent), this, EventType.SINGLE_TAP);
        }
        return true;
    }

    /**
     * Follows the single-tap steps but uses the secondTap statics and EventType.DOUBLE_TAP, and
     * never calls onTap on the recording service.
     */
    public boolean onDoubleTap(MotionEvent event) {
        replacePressEvent(event);
        for (GestureEndListener gestureEndListener : this.tapCallbacks) {
            UEWindowCallback uewindowCallback = (UEWindowCallback) gestureEndListener;
            MotionEvent tapEvent = this.pressEvent;
            UEWindowCallback.secondTapPending = true;
            UEWindowCallback.secondTapEvent = tapEvent;
            synchronized (uewindowCallback) {
                UEWindowCallback.mainGate.onDiscreteGesture();
            }
            uewindowCallback.detectRageTap(MotionEvent.obtain(tapEvent), this, EventType.DOUBLE_TAP);
        }
        return true;
    }

    /**
     * Returning true marks every event inside a double-tap sequence as handled by the gesture
     * detector.
     */
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    /**
     * Saves the starting span for onPinchZoom and opens the continuous-gesture gate for each scale
     * callback. Returning true lets ScaleGestureDetector go on with the pinch.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaleStartSpan = detector.getCurrentSpan();
        for (ScaleListener scaleListener : this.scaleCallbacks) {
            UEWindowCallback uewindowCallback = (UEWindowCallback) scaleListener;
            synchronized (uewindowCallback) {
                UEWindowCallback.mainGate.onContinuousGesture(true);
            }
        }
        return true;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false keeps ScaleGestureDetector gathering movement from the last accepted
        // span. For example, a factor of 0.05 is not taken as a step, and only later events with a
        // larger combined factor are.
        if (detector.getScaleFactor() < 0.1d) {
            return false;
        }
        for (ScaleListener scaleListener : this.scaleCallbacks) {
            // screenEvent shares lastEvent itself, and the same statics are set once per listener.
            UEWindowCallback.screenEventPending = true;
            UEWindowCallback.screenEvent = this.lastEvent;
        }
        return true;
    }

    /**
     * After each callback's onPinchZoom, lastEvent is recycled and nulled. Any reference taken
     * from it during onScale must not be used after this point, and the next dispatched event
     * creates a new copy.
     */
    public void onScaleEnd(ScaleGestureDetector detector) {
        for (ScaleListener scaleListener : this.scaleCallbacks) {
            ((UEWindowCallback) scaleListener).onPinchZoom(this);
        }
        if (this.lastEvent != null) {
            this.lastEvent.recycle();
        }
        this.lastEvent = null;
    }
}
