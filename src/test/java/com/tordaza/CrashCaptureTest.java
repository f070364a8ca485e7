/*
 * Robolectric tests of how a recording session ends when the app crashes or stops responding.
 * setUp replaces the default uncaught-exception handler with one that keeps the throwable, and
 * lets an upload worker install the library's handler over it. It then starts recording and opens
 * a screen. Each test raises one failure, and assertEndedAs checks the log file, the session's
 * stored type and last event, that recording stopped, and the uploaded log.
 */
package com.tordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.testing.TestWorkerBuilder;

import com.github.anrwatchdog.ANRError;
import com.tordaza.database.DatabaseHelper;
import com.tordaza.models.ondemand.SessionType;
import com.tordaza.models.recording.enums.EventType;
import com.tordaza.networkmodels.upload.UploadAction;
import com.tordaza.services.UEUploadWorker;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.stubs.StubServer;
import com.tordaza.utilities.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {
    private TestHost host;
    /**
     * Holds what the handler installed before the library's receives; the crash test expects the
     * same exception here, so the library must pass it on.
     */
    private final AtomicReference<Throwable> previous = new AtomicReference<>();
    private RecordingService service;
    private String key;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(TestHost.config(true, ""));
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previous.set(throwable));
        // An upload job left from an earlier launch runs first and installs the library's handler.
        TestWorkerBuilder.from(host.app, UEUploadWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("action", UploadAction.UPLOAD_DATA.toString()).build()).build().doWork();
        service = host.startRecording();
        // The session key; its last path segment names the log files, and the suffixed key names
        // the ended session's row.
        key = service.recordingSession.userId;
        TordaZa.startScreen("Checkout");
    }

    @After
    public void tearDown() {
        // Removes this test's handler so it does not outlive the test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        host.close();
    }

    /**
     * The log beside the session, its row, the error as the session's last event, then the log's
     * upload once the workers run.
     */
    private void assertEndedAs(SessionType type, String logPath, String uploadPath, String trace) throws Exception {
        File log = new File(Constants.getStorageDirectory(host.app), logPath);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(trace));
        // The ended session is stored under the key plus "_cr" for a crash or "_ar" for an ANR.
        String suffix = type == SessionType.CRASH ? "_cr" : "_ar";
        DatabaseHelper db = new DatabaseHelper(host.app);
        assertEquals(type, db.getSessionType(key + suffix));
        List<com.tordaza.networkmodels.eventcaptured.CapturedEvent> events = db.getEventsForSession(key);
        assertEquals(type == SessionType.CRASH ? EventType.EXCEPTION : EventType.ANR, events.get(events.size() - 1).eventType);
        assertTrue(!service.isRecordingActive());

        host.runUploads();
        // Two uploads are awaited from the stub server; the one sent to uploadPath must carry the
        // crash flag and the log text.
        StubServer.Upload upload = host.stub.awaitUploads(2, 10000).stream()
                .filter(u -> u.path.equals(uploadPath)).findFirst().orElseThrow(AssertionError::new);
        assertEquals("true", upload.field("crashOrAnr"));
        assertTrue(new String(upload.files.values().iterator().next().data, "UTF-8").contains(trace));
    }

    @Test
    public void uncaughtExceptionIsLoggedEndedAsCrashAndUploaded() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom at checkout");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        // Joining makes sure the handler has run before anything is checked.
        thread.start();
        thread.join();

        assertSame(boom, previous.get());
        String name = new File(key).getName();
        assertEndedAs(SessionType.CRASH, "Crash Logs/" + name + ".log", "/sdk/upload/crash", "boom at checkout");
    }

    @Test
    public void reportedAnrIsLoggedEndedAsAnrAndUploaded() throws Exception {
        // NewMainOnly is a private static factory, so it is reached by reflection; 5000 is passed
        // as its long argument.
        Method newMainOnly = ANRError.class.getDeclaredMethod("NewMainOnly", long.class);
        newMainOnly.setAccessible(true);
        service.onAppNotResponding((ANRError) newMainOnly.invoke(null, 5000L));

        String name = new File(key).getName();
        // ANR logs take an "_A" suffix, and the trace text checked is the error's class name.
        assertEndedAs(SessionType.ANR, "Anr Logs/" + name + "_A.log", "/sdk/upload/anr", "ANRError");
    }
}
