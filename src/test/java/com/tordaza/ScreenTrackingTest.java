/*
 * Follows one recording through a consent activity, two activities, a named screen and a dialog,
 * and checks the SCREEN events recorded and the screen name a tap carries. Events are read from
 * the database through TestHost.events, which first drains the recording service's queue.
 * awaitScreens polls until a given number of SCREEN events exist, so each step waits for the
 * previous screen to be recorded before the UI changes again. The final assertions fix the full
 * order and count of the screen names.
 */
package com.tordaza;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tordaza.models.recording.enums.EventType;
import com.tordaza.networkmodels.eventcaptured.CapturedEvent;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.ui.UEConsentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackingTest {

    /**
     * The subclasses give two distinct class names with the same content, and the expected screen
     * names are these simple names.
     */
    public static class ScreenA extends ScreenFramesTest.TextActivity {
    }

    public static class ScreenB extends ScreenA {
    }

    private TestHost host;
    private RecordingService service;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(TestHost.config(true, ""));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The screen names of the session's events of that type. */
    private List<String> screens(EventType type) throws Exception {
        // Keeps the stored order and any duplicates, so positions in the list can be asserted.
        List<String> names = new ArrayList<>();
        for (CapturedEvent event : host.events(service.recordingSession.userId)) {
            if (event.eventType == type) names.add(event.screenName);
        }
        return names;
    }

    private void awaitScreens(int count) {
        TestHost.await(() -> {
            try {
                return screens(EventType.SCREEN).size() >= count;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a database error is rethrown
                // unchecked and ends the wait.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void activitiesNamedScreensAndDialogsBecomeScreenEventsInOrder() throws Exception {
        // No SCREEN event is expected for the consent activity or its dialog, because the first
        // recorded name must be ScreenA.
        ActivityController<UEConsentActivity> consent = Robolectric.buildActivity(UEConsentActivity.class).setup();
        service = host.startRecording();
        int runs = service.captureManager.captureTask.captureCount;
        // Waits for more than three capture runs before the latest dialog is accepted, so frames
        // have been taken while it was showing.
        TestHost.await(() -> service.captureManager.captureTask.captureCount > runs + 3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts the dialog's dismissal; it closes before the next activity shows, so no
        // frame sees it over that activity.
        TestHost.idle();
        consent.pause().stop().destroy();
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        awaitScreens(1);
        // A named screen replaces the activity's name as the current screen, which gives the
        // second event.
        TordaZa.startScreen("Checkout");
        awaitScreens(2);
        // Shown over ScreenA; its screen name is expected to start with Dialog: ScreenA: and the
        // rest is not checked.
        AlertDialog dialog = new AlertDialog.Builder(a.get()).setTitle("Confirm").setPositiveButton("Pay", null).show();
        View pay = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int[] appTouches = {0};
        // Returning false leaves the touch unconsumed, and the counter shows the app's listener
        // ran for both DOWN and CANCEL.
        pay.setOnTouchListener((v, event) -> {
            appTouches[0]++;
            return false;
        });
        awaitScreens(3);
        // The dialog's taps are listened to on each frame, and the app's own listener still gets them.
        int ticks = service.captureManager.captureTask.captureCount;
        // Two more capture runs after the dialog screen is recorded put the per-frame tap
        // listening in place on the dialog's window before it is touched.
        TestHost.await(() -> service.captureManager.captureTask.captureCount > ticks + 2);
        long press = SystemClock.uptimeMillis();
        pay.dispatchTouchEvent(MotionEvent.obtain(press, press, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // CANCEL instead of UP produces no click, so the dialog stays open until the explicit
        // performClick below.
        pay.dispatchTouchEvent(MotionEvent.obtain(press, press, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertEquals(2, appTouches[0]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Once the dialog has closed, the host's name is the screen again, and a tap carries it.
        awaitScreens(4);
        View decor = a.get().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // A DOWN and UP pair 50 ms apart at (50, 50) on the host's decor view makes a single tap.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // Advancing the looper by 400 ms and then by 1200 ms covers the looper side of the window,
        // and the sleep between the two covers the wall-clock side.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The tap is reported once its rage tap window has passed on the wall clock too.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // Exactly one SINGLE_TAP is expected, named Checkout rather than ScreenA, because the
        // named screen comes back after the dialog.
        assertEquals(List.of("Checkout"), screens(EventType.SINGLE_TAP));
        a.pause().stop().destroy();
        Robolectric.buildActivity(ScreenB.class).setup();
        awaitScreens(5);

        List<String> names = screens(EventType.SCREEN);
        assertEquals("ScreenA", names.get(0));
        assertEquals("Checkout", names.get(1));
        assertEquals("Dialog: ScreenA: ", names.get(2).substring(0, "Dialog: ScreenA: ".length()));
        assertEquals("Checkout", names.get(3));
        // A new activity replaces the named screen, so ScreenB is recorded under its class name.
        assertEquals("ScreenB", names.get(4));
        assertEquals(5, names.size());
    }
}
