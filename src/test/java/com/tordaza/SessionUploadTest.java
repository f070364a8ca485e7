package com.tordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordaza.database.DatabaseHelper;
import com.tordaza.interfaces.recording.RecordingOptions;
import com.tordaza.models.recording.enums.EventType;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.stubs.StubServer;
import com.tordaza.utilities.SettingsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SessionUploadTest {
    private TestHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Records two screens and a tap on each, with frames of the activity, then stops with the
     * given config.
     */
    private String recordSession(String configJson) throws Exception {
        RecordingService service = host.startRecording();
        SettingsUtils.saveAppConfig(host.app, configJson);
        String key = service.recordingSession.userId;
        for (String screen : new String[]{"Home", "Cart"}) {
            TordaZa.startScreen(screen);
            service.logTouchEvent(EventType.SINGLE_TAP, screen, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 20, 0), new RecordingOptions("Buy"));
        }
        TestHost.await(() -> service.recordingSession.screenshotCount > 0);
        service.stopRecording();
        TestHost.drainTasks();
        return key;
    }

    @Test
    public void stoppedSessionIsUploadedOnceWithItsFramesAndEvents() throws Exception {
        host = new TestHost(TestHost.config(true, ""));
        Robolectric.buildActivity(ScreenFramesTest.TextActivity.class).setup();
        String key = recordSession(host.configJson);
        host.runUploads();
        host.runUploads();

        List<StubServer.Upload> uploads = host.stub.awaitUploads(1, 10000);
        assertEquals(1, uploads.size());
        StubServer.Upload upload = uploads.get(0);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.file("file").data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        assertTrue(entries.contains("payload"));
        assertTrue(entries.stream().anyMatch(name -> name.startsWith("uesc/")));

        byte[] cipher = Base64.decode(Uri.decode(upload.field("payload")), Base64.NO_WRAP);
        JsonObject payload = JsonParser.parseString(new String(TestHost.decrypt(cipher), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray events = payload.getAsJsonArray("eventList");
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            JsonObject event = events.get(i).getAsJsonObject();
            seen.add(event.get("type").getAsString() + ":" + event.get("screen").getAsString());
        }
        assertEquals(List.of("SCREEN:Home", "SINGLE_TAP:Home", "SCREEN:Cart", "SINGLE_TAP:Cart"), seen);
        assertFalse(new java.io.File(key + ".zip").exists());
    }

    @Test
    public void onDemandKeepsSessionsWithinTheVisitLimitUntilTheConfigSaysSend() throws Exception {
        host = new TestHost(TestHost.config(true, ",\"on_demand\":true,\"max_on_demand_visits\":2"));
        Robolectric.buildActivity(ScreenFramesTest.TextActivity.class).setup();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 3; i++) keys.add(recordSession(host.configJson));
        host.runUploads();
        assertEquals(0, host.stub.getUploads().size());
        DatabaseHelper db = new DatabaseHelper(host.app);
        db.openDatabase();
        assertEquals(4, db.getSessionStatus(keys.get(0)));
        assertEquals(0, db.getSessionStatus(keys.get(2)));

        keys.add(recordSession(TestHost.config(true, ",\"on_demand\":true,\"max_on_demand_visits\":2,\"send_local_sessions\":true")));
        host.runUploads();
        assertEquals(2, host.stub.awaitUploads(2, 10000).size());
        db.openDatabase();
        assertEquals(4, db.getSessionStatus(keys.get(1)));
    }
}
