package com.tordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackingTest {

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

    private List<String> screens() throws Exception {
        List<String> names = new ArrayList<>();
        for (CapturedEvent event : host.events(service.recordingSession.userId)) {
            if (event.eventType == EventType.SCREEN) names.add(event.screenName);
        }
        return names;
    }

    /** Waits until the latest screen event's name starts with the prefix; returns the names then. */
    private List<String> awaitScreen(String prefix) {
        AtomicReference<List<String>> latest = new AtomicReference<>();
        TestHost.await(() -> {
            try {
                List<String> names = screens();
                latest.set(names);
                return !names.isEmpty() && names.get(names.size() - 1).startsWith(prefix);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return latest.get();
    }

    @Test
    public void activitiesNamedScreensAndDialogsBecomeScreenEventsInOrder() throws Exception {
        ActivityController<UEConsentActivity> consent = Robolectric.buildActivity(UEConsentActivity.class).setup();
        service = host.startRecording();
        int runs = service.captureManager.captureTask.captureCount;
        TestHost.await(() -> service.captureManager.captureTask.captureCount > runs + 3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        consent.pause().stop().destroy();
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        awaitScreen("ScreenA");
        TordaZa.startScreen("Checkout");
        awaitScreen("Checkout");
        AlertDialog dialog = new AlertDialog.Builder(a.get()).setTitle("Confirm").setPositiveButton("Pay", null).show();
        awaitScreen("Dialog: ScreenA: ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.pause().stop().destroy();
        Robolectric.buildActivity(ScreenB.class).setup();
        List<String> names = awaitScreen("ScreenB");

        assertEquals("ScreenA", names.get(0));
        assertEquals("Checkout", names.get(1));
        // The dialog is named after the buttons the capture finds, so a closing dialog may be
        // reported once more under another name.
        assertTrue(names.size() >= 4);
        for (String name : names.subList(2, names.size() - 1)) {
            assertTrue(name, name.startsWith("Dialog: ScreenA: "));
        }
        assertEquals("ScreenB", names.get(names.size() - 1));
    }
}
