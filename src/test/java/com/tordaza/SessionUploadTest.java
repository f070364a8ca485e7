/*
 * Checks the end of a session: a stopped recording is zipped, encrypted and uploaded once; the
 * upload worker copes with a missing zip; the payload and plug settings survive parcelling; and
 * the database and the on-demand config decide which sessions are kept, discarded or sent.
 * recordSession is the shared driver. It starts recording, saves the config that applies at stop,
 * and logs a screen and a tap for Home and Cart. It then waits for a frame, stops, and drains the
 * service's queue so that every event is stored. Uploads run only when TestHost.runUploads marks
 * the constraints of queued workers as met, and the stub records what arrives.
 */
package com.tordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.google.gson.Gson;
import com.tordaza.database.DatabaseHelper;
import com.tordaza.models.ondemand.SessionData;
import com.tordaza.models.ondemand.SessionType;
import com.tordaza.models.recording.enums.RecodingType;
import com.tordaza.networkmodels.eventcaptured.EventUploadPayload;
import com.tordaza.networkmodels.upload.UploadAction;
import com.tordaza.networkmodels.upload.UploadFile;
import com.tordaza.networkmodels.upload.UploadRequest;
import com.tordaza.services.UEUploadWorker;
import com.tordaza.utilities.Constants;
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
import java.util.concurrent.Executors;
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
        // Saved after startRecording so that a caller can change the config that applies when the
        // session stops, as the on-demand test does with send_local_sessions.
        SettingsUtils.saveAppConfig(host.app, configJson);
        String key = service.recordingSession.userId;
        for (String screen : new String[]{"Home", "Cart"}) {
            TordaZa.startScreen(screen);
            // The label C:\Buy has a backslash, and the assertion on it checks that it survives
            // JSON encoding and encryption unchanged.
            service.logTouchEvent(EventType.SINGLE_TAP, screen, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 20, 0), new RecordingOptions("C:\\Buy"));
        }
        // Waits for at least one frame so that the zip holds an entry under uesc/.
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
        // Run twice: the second pass must not cause another upload, since exactly one is asserted
        // below.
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

        // The payload field is URL-encoded Base64 of the cipher text; removing both layers gives
        // the bytes that TestHost.decrypt takes.
        byte[] cipher = Base64.decode(Uri.decode(upload.field("payload")), Base64.NO_WRAP);
        JsonObject payload = JsonParser.parseString(new String(TestHost.decrypt(cipher), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray events = payload.getAsJsonArray("eventList");
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            JsonObject event = events.get(i).getAsJsonObject();
            seen.add(event.get("type").getAsString() + ":" + event.get("screen").getAsString());
        }
        // Events keep their recorded order, with each SCREEN before its tap.
        assertEquals(List.of("SCREEN:Home", "SINGLE_TAP:Home", "SCREEN:Cart", "SINGLE_TAP:Cart"), seen);
        // Index 1 is the Home tap.
        assertEquals("C:\\Buy", events.get(1).getAsJsonObject().get("label").getAsString());
        // The session's zip, named after its key, is expected to be gone after delivery.
        assertFalse(new java.io.File(key + ".zip").exists());
    }

    @Test
    public void anUploadJobWhoseLastZipIsGoneStillSendsTheOthers() throws Exception {
        host = new TestHost(TestHost.config(true, ""));
        Robolectric.buildActivity(ScreenFramesTest.TextActivity.class).setup();
        String key = recordSession(host.configJson);
        // The second entry names a zip that was never written; the worker must still succeed and
        // send the first one.
        String request = new Gson().toJson(new UploadRequest(List.of(new UploadFile(key + ".zip", RecodingType.USER_SCREEN_SHOTS),
                new UploadFile(key + "_sent.zip", RecodingType.USER_SCREEN_SHOTS))));
        ListenableWorker.Result result = TestWorkerBuilder.from(host.app, UEUploadWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("action", UploadAction.UPLOAD_DATA.toString()).putString("upload_data", request).build())
                .build().doWork();

        assertEquals(ListenableWorker.Result.success(), result);
        assertEquals(1, host.stub.getUploads().size());
    }

    @Test
    public void payloadAndConfigComeBackWholeFromAParcel() throws Exception {
        // The extra android settings give the cached config more fields to round-trip through the
        // parcel.
        host = new TestHost(TestHost.config(true, ",\"ingestion_base_url\":\"http://localhost/ingest\",\"datadog_id\":\"dd\",\"legacy_analytics_enabled\":false"));
        RecordingService service = host.startRecording();
        service.logTouchEvent(EventType.SINGLE_TAP, "Home", MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 20, 0), new RecordingOptions("Buy"));
        TestHost.drainTasks();
        // A null crash or ANR type is parcelled as "NA", as the payload's defaults are.
        service.recordingSession.errorMessage = "NA";
        service.recordingSession.sdkVersion = "NA";
        EventUploadPayload payload = new EventUploadPayload();
        payload.buildEncryptedPayload(host.app, service.recordingSession);

        // Each value is written to a Parcel and read back, and comparing both through the
        // payload's Gson checks every serialized field.
        for (Parcelable value : new Parcelable[]{payload, SettingsUtils.getAppConfig(host.app).getPlugSettings()}) {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(value, 0);
            // Rewinds so that the read starts at the beginning of the written data.
            parcel.setDataPosition(0);
            // The cast fixes the type inferred for readParcelable, so the toJson(Object) overload
            // is chosen for the value read back.
            assertEquals(EventUploadPayload.getGson().toJson(value), EventUploadPayload.getGson().toJson((Object) parcel.readParcelable(getClass().getClassLoader())));
        }
    }

    /** Only pending sessions count towards the visit limit and are discarded past it. */
    @Test
    public void pastTheVisitLimitTheOldestPendingSessionIsDiscardedAndNoneSent() throws Exception {
        host = new TestHost(TestHost.config(true, ""));
        DatabaseHelper db = new DatabaseHelper(host.app);
        String dir = Constants.getStorageDirectory(host.app);
        // Four NORMAL sessions, s0 to s3, are given the increasing values 1000 to 1003.
        for (int i = 0; i < 4; i++) {
            db.setSessionType(dir + "/s" + i, SessionType.NORMAL.name());
            db.updateSessionData(new SessionData("device", 1, 1000 + i), dir + "/s" + i);
        }
        db.updateSessionStatus(dir + "/s0", 3); // sent
        // The storage directory was never created, so createUploadRequests finds no session
        // folders and queues nothing.
        assertFalse(new java.io.File(dir).exists());
        db.createUploadRequests(host.app); // no sessions folder: nothing to send
        // With a limit of 2 and three pending sessions, s1 to s3, the oldest pending one, s1, gets
        // status 4 and s2 stays at 0; s0 is neither counted nor changed.
        db.discardExcessSessions(2);

        db.openDatabase();
        assertEquals(3, db.getSessionStatus(dir + "/s0"));
        assertEquals(4, db.getSessionStatus(dir + "/s1"));
        assertEquals(0, db.getSessionStatus(dir + "/s2"));
        assertEquals(0, host.stub.getUploads().size());
    }

    @Test
    public void onDemandKeepsSessionsWithinTheVisitLimitUntilTheConfigSaysSend() throws Exception {
        // on_demand holds sessions locally, with max_on_demand_visits allowing at most two pending
        // sessions.
        host = new TestHost(TestHost.config(true, ",\"on_demand\":true,\"max_on_demand_visits\":2"));
        Robolectric.buildActivity(ScreenFramesTest.TextActivity.class).setup();
        List<String> keys = new ArrayList<>();
        // Three sessions against a limit of two: the first is discarded (status 4), the newest
        // stays pending (0), and nothing is uploaded.
        for (int i = 0; i < 3; i++) keys.add(recordSession(host.configJson));
        host.runUploads();
        assertEquals(0, host.stub.getUploads().size());
        DatabaseHelper db = new DatabaseHelper(host.app);
        db.openDatabase();
        assertEquals(4, db.getSessionStatus(keys.get(0)));
        assertEquals(0, db.getSessionStatus(keys.get(2)));

        // The fourth session stops with send_local_sessions set and raises the pending sessions to
        // three. The oldest pending one, the second, is discarded, and two uploads are expected.
        keys.add(recordSession(TestHost.config(true, ",\"on_demand\":true,\"max_on_demand_visits\":2,\"send_local_sessions\":true")));
        host.runUploads();
        assertEquals(2, host.stub.awaitUploads(2, 10000).size());
        db.openDatabase();
        assertEquals(4, db.getSessionStatus(keys.get(1)));
    }
}
