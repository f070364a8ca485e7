/*
 * Robolectric tests that touches and keys on a recorded activity turn into session gesture events
 * in order, each once, while the activity still receives every event. setUp starts recording,
 * stops frame capture, opens GestureActivity and names the screen "Checkout". The tests dispatch
 * synthetic events straight to the decor view through touch, tap, swipe, pinch and twoFingers, and
 * advance the main looper and clock with idle. They then read back the session's events minus
 * screen reports. The counters in sent and in the activity let a test check that nothing was
 * swallowed.
 */
package com.tordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tordaza.models.recording.UEWindowCallback;
import com.tordaza.models.recording.enums.EventType;
import com.tordaza.networkmodels.eventcaptured.CapturedEvent;
import com.tordaza.utilities.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 7: gestures on a recorded activity become session events, each once, while the app still
 * gets every touch.
 */
@RunWith(RobolectricTestRunner.class)
// The rage tap rules read System.currentTimeMillis(); instrumenting their package puts that on
// Robolectric's clock, which idleFor advances together with the looper, as on a device.
@Config(instrumentedPackages = "com.tordaza.models.recording")
public class GestureRecordingTest {

    /** A "Pay" button in the top left corner over an empty area; counts what reaches the app. */
    public static final class GestureActivity extends Activity {
        /**
         * Incremented on each touch and key dispatched to the activity and on each click of the
         * button.
         */
        int touches, keys, clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            Button pay = new Button(this);
            pay.setText("Pay");
            pay.setOnClickListener(v -> clicks++);
            // A 300 by 150 px button at the frame's top left, so (60, 60) lands on it and (150,
            // 300) lands below it.
            root.addView(pay, new FrameLayout.LayoutParams(300, 150));
            setContentView(root);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            touches++;
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys++;
            return super.dispatchKeyEvent(event);
        }
    }

    private TestHost host;
    private GestureActivity activity;
    private View decor;
    /**
     * Touch events dispatched so far, compared with what the activity received.
     */
    private int sent;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(TestHost.config(true, ""));
        // Frames are not this job's. Robolectric's PixelCopy draws the window on the capture
        // thread, which would then draw the button while the test presses it.
        host.startRecording().captureManager.stop();
        activity = Robolectric.buildActivity(GestureActivity.class).setup().get();
        decor = activity.getWindow().getDecorView();
        TordaZa.startScreen("Checkout");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void eachGestureIsStoredOnceInOrderAndTheAppGetsEveryTouch() throws Exception {
        // The recorded window's callback must be the library's wrapper.
        assertTrue(activity.getWindow().getCallback() instanceof UEWindowCallback);

        // A tap is confirmed after 300 ms and reported once the 1 s rage tap window has passed.
        tap(60, 60); // on "Pay"
        idle(1500);
        // Two taps 100 ms apart, which make one double tap.
        tap(150, 300);
        idle(100);
        tap(150, 300);
        idle(1200);
        // A press held for 600 ms, reported as a long press.
        long down = touch(MotionEvent.ACTION_DOWN, 0, 150, 300);
        idle(600);
        touch(MotionEvent.ACTION_UP, down, 150, 300);
        swipe(MotionEvent.ACTION_UP);
        pinch();
        tap(200, 350); // three quick taps on one spot
        idle(100);
        tap(200, 350);
        idle(100);
        tap(200, 350);
        idle(300);
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Waits past the 1 s window so the last events are reported.
        idle(1200);

        List<CapturedEvent> events = gestures();
        assertEquals(Arrays.asList(EventType.SINGLE_TAP, EventType.DOUBLE_TAP, EventType.LONG_PRESS, EventType.SWIPE,
                EventType.PINCH, EventType.RAGE_TAP, EventType.BACK_BUTTON_PRESSED), types(events));
        for (CapturedEvent event : events) {
            assertEquals("Checkout", event.screenName);
        }
        assertEquals("Pay", events.get(0).label);
        assertEquals(60f, events.get(0).x, 1f);
        // Equal counts show that no touch was held back from the app, including those of the swipe
        // and the pinch.
        assertEquals(sent, activity.touches);
        assertEquals(2, activity.keys);
        // Only the tap on "Pay" clicked it; the other taps land below the button.
        assertEquals(1, activity.clicks);
        assertEquals(0, UEWindowCallback.mainGate.state); // frames are no longer skipped
    }

    @Test
    public void rageTapNeedsThreeTapsWithin40dpThenIgnoresTapsForTheCooldown() throws Exception {
        // Robolectric's default density is 1, so 40 dp is 40 px. Taps 400 ms apart are single taps.
        for (int x : new int[]{100, 150, 200}) {
            // Each tap is 50 ms down plus 350 ms idle, so taps start 400 ms apart; here they are
            // also 50 px apart, too far for a rage tap.
            tap(x, 300);
            idle(350);
        }
        idle(1200);
        // These taps spread at most 30 px, within 40 px, so the three become one rage tap.
        for (int x : new int[]{100, 130, 100}) {
            tap(x, 300);
            idle(350);
        }
        tap(100, 300); // inside the 2 s cooldown: ignored
        idle(2000);
        // After the 2 s cooldown, a tap counts again as a single tap.
        tap(100, 300);
        idle(1600);

        assertEquals(Arrays.asList(EventType.SINGLE_TAP, EventType.SINGLE_TAP, EventType.SINGLE_TAP,
                EventType.RAGE_TAP, EventType.SINGLE_TAP), types(gestures()));
    }

    @Test
    public void aSwipeEndedByCancelIsReportedAndTheNextTapIsATap() throws Exception {
        swipe(MotionEvent.ACTION_CANCEL);
        assertEquals(0, UEWindowCallback.mainGate.state); // frames are no longer skipped
        tap(150, 300);
        idle(1500);

        assertEquals(Arrays.asList(EventType.SWIPE, EventType.SINGLE_TAP), types(gestures()));
    }

    private static void idle(long ms) {
        // Moves Robolectric's clock forward by ms and runs what falls due on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long touch(int action, long downTime, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down takes now as its down time; any other action carries the down time of its
        // gesture, which the caller passes in.
        MotionEvent event = MotionEvent.obtain(action == MotionEvent.ACTION_DOWN ? now : downTime, now, action, x, y, 0);
        decor.dispatchTouchEvent(event);
        // Dispatch has finished with the event, so it goes back to MotionEvent's pool.
        event.recycle();
        sent++;
        // Returns the event time, which is the down time when the action is a down.
        return now;
    }

    private void tap(float x, float y) {
        long down = touch(MotionEvent.ACTION_DOWN, 0, x, y);
        idle(50);
        touch(MotionEvent.ACTION_UP, down, x, y);
    }

    private void swipe(int endAction) {
        // Starts at (50, 400), moves 40 px every 16 ms five times to x 250, then ends there with
        // endAction: a 200 px drag in about 100 ms.
        long down = touch(MotionEvent.ACTION_DOWN, 0, 50, 400);
        for (int i = 1; i <= 5; i++) {
            idle(16);
            touch(MotionEvent.ACTION_MOVE, down, 50 + 40 * i, 400);
        }
        idle(16);
        touch(endAction, down, 250, 400);
    }

    /** The first finger stays at x 10 while the second moves in from x 310 to 200. */
    private void pinch() {
        long down = touch(MotionEvent.ACTION_DOWN, 0, 10, 300);
        // Pointer index 1, shifted into the action, marks the second finger as the one going down
        // or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | second, down, 310);
        for (float x : new float[]{250, 200}) {
            idle(16);
            twoFingers(MotionEvent.ACTION_MOVE, down, x);
        }
        idle(16);
        twoFingers(MotionEvent.ACTION_POINTER_UP | second, down, 200);
        idle(16);
        touch(MotionEvent.ACTION_UP, down, 10, 300);
    }

    private void twoFingers(int action, long downTime, float secondX) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 10 : secondX;
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, with meta and button state 0 and an x and y precision of 1.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        decor.dispatchTouchEvent(event);
        event.recycle();
        sent++;
    }

    /** The session's events without the screen reports. */
    private List<CapturedEvent> gestures() throws Exception {
        List<CapturedEvent> gestures = new ArrayList<>();
        for (CapturedEvent event : host.events(Constants.getSessionKey(host.app))) {
            // Screen reports come from startScreen and are not gestures.
            if (event.eventType != EventType.SCREEN) {
                gestures.add(event);
            }
        }
        return gestures;
    }

    private static List<EventType> types(List<CapturedEvent> events) {
        List<EventType> types = new ArrayList<>();
        for (CapturedEvent event : events) {
            types.add(event.eventType);
        }
        return types;
    }
}
