/*
 * Checks two network paths of the library against a local StubServer that TestHost starts for each
 * test: error log entries sent to the log intake, and the upload worker sending a session zip.
 * setUp builds a fresh TestHost, which resets the library's shared static state and points it at
 * the stub. tearDown closes the host, which stops the stub and clears the server URL properties.
 * The log test drives the library through LoggerManager and the host activity's start. The upload
 * test calls UEUploadWorker.doWork directly with hand-built input Data.
 */
package com.tordaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordaza.database.DatabaseHelper;
import com.tordaza.example.HostAppExampleTest;
import com.tordaza.logging.LoggerManager;
import com.tordaza.models.recording.enums.RecodingType;
import com.tordaza.networkmodels.logging.DataDogMessage;
import com.tordaza.networkmodels.upload.UploadAction;
import com.tordaza.networkmodels.upload.UploadFile;
import com.tordaza.networkmodels.upload.UploadRequest;
import com.tordaza.services.UEUploadWorker;
import com.tordaza.stubs.StubServer;
import com.tordaza.utilities.Constants;
import com.tordaza.utilities.LoggingUtils;
import com.tordaza.utilities.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Remote diagnostic logs (issue 11) and the upload worker's network side, against the stand-in in
 * stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {
    private TestHost host;
    private Application app;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // The logging key is handed to the stub as Base64 without line wraps, while the log test
        // expects the plain text intake-key in the DD-API-KEY header.
        host = new TestHost(TestHost.config(true, ""), Base64.encodeToString("intake-key".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        app = host.app;
        stub = host.stub;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Uses a fixed className and versionKey so the fields of the intake entry can be checked
     * against these same values.
     */
    private static DataDogMessage message(String text) {
        return new DataDogMessage.Builder().className("RemoteLogTest").versionKey("vk-test").message(text).build();
    }

    @Test
    public void errorLogReachesIntakeGzippedOnlyWithSecret() throws Exception {
        // Logged before any secret has been fetched; the assertions below require that no request
        // carries this text, even after a later entry has been delivered.
        LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG, message("no secret"));

        // The start fetches the secret from the stand-in.
        Robolectric.buildActivity(HostAppExampleTest.HostActivity.class).setup();
        // await idles the main looper while it polls, which lets the activity's start work finish
        // the secret fetch.
        TestHost.await(() -> LoggingUtils.getInstance().getLoggingSecret() != null);
        LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG, message("with secret"));

        TestHost.await(() -> stub.getLogs().stream().anyMatch(log -> log.json.contains("with secret")));
        // Gives a request queued earlier time to arrive, so the absence check below does not pass
        // only because of timing.
        Thread.sleep(500);
        List<StubServer.LogRequest> logs = stub.getLogs();
        assertFalse(logs.stream().anyMatch(log -> log.json.contains("no secret")));
        StubServer.LogRequest log = logs.stream().filter(l -> l.json.contains("with secret")).findFirst().get();
        assertEquals("gzip", log.header("Content-Encoding"));
        assertEquals("intake-key", log.header("DD-API-KEY"));
        // The body is a JSON array; only its first element is checked, and the filter above has
        // already picked the request that carries the with secret entry.
        JsonObject entry = JsonParser.parseString(log.json).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("with secret", entry.get("message").getAsString());
        assertEquals("ERROR", entry.get("status").getAsString());
        assertEquals("RemoteLogTest", entry.get("className").getAsString());
        assertEquals("vk-test", entry.get("versionKey").getAsString());
    }

    @Test
    public void uploadWorkerRetriesWhileServerIsDownThenDeliversZipOnce() throws Exception {
        // The session key stored in the database is this path without .zip, and the worker is
        // expected to send s1 as the sessionId.
        File zip = new File(Constants.getStorageDirectory(app), "s1.zip");
        zip.getParentFile().mkdirs();
        // Arbitrary bytes; the test only checks that they arrive unchanged as the file part.
        byte[] zipBytes = {'P', 'K', 3, 4, 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(zipBytes);
        }
        // Stores the encrypted events payload under the session key, so that the worker can send
        // it as the payload field.
        new DatabaseHelper(app).insertEventsJson("payload-cipher", zip.getPath().replace(".zip", ""));
        UploadRequest request = new UploadRequest(Collections.singletonList(new UploadFile(zip.getPath(), RecodingType.USER_SCREEN_SHOTS)));
        request.setVersionKey("vk-test");
        Data input = new Data.Builder()
                .putString("action", UploadAction.UPLOAD_DATA.toString())
                .putString("upload_data", new Gson().toJson(request))
                .build();

        // With the stub stopped the upload fails: the worker must return retry and keep the zip
        // for the next attempt.
        stub.stop();
        assertEquals(ListenableWorker.Result.retry(), runWorker(input));
        assertTrue(zip.exists());

        stub.start();
        assertEquals(ListenableWorker.Result.success(), runWorker(input));
        // Runs again after success; the count check below requires that this second run sends
        // nothing more.
        runWorker(input);
        List<StubServer.Upload> uploads = stub.getUploads();
        assertEquals(1, uploads.size());
        StubServer.Upload upload = uploads.get(0);
        assertArrayEquals(zipBytes, upload.file("file").data);
        assertEquals("s1.zip", upload.file("file").fileName);
        assertEquals("payload-cipher", upload.field("payload"));
        assertEquals("vk-test", upload.field("versionKey"));
        assertEquals("vk-test", upload.header("ue-vk"));
        assertEquals("s1", upload.field("sessionId"));
        assertEquals(SettingsUtils.getDeviceId(app), upload.field("deviceId"));
        assertFalse(zip.exists());
    }

    /**
     * Each call builds a new worker on its own single-thread executor and runs doWork on the test
     * thread, bypassing WorkManager scheduling and constraints.
     */
    private ListenableWorker.Result runWorker(Data input) {
        return TestWorkerBuilder.from(app, UEUploadWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(input).build().doWork();
    }
}
