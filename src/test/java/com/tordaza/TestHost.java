package com.tordaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;

import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.crypto.tink.subtle.X25519;
import com.tordaza.database.DatabaseHelper;
import com.tordaza.external.displaycrawler.DisplayCrawler;
import com.tordaza.external.displaycrawler.internal.SpyRegistry;
import com.tordaza.external.displaycrawler.internal.spy.WindowManagerSpy;
import com.tordaza.networkmodels.eventcaptured.CapturedEvent;
import com.tordaza.services.UEScreenshotService;
import com.tordaza.services.UEUploadWorker;
import com.tordaza.services.recording.CaptureManager;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.stubs.StubServer;
import com.tordaza.utilities.EncryptionHelper;
import com.tordaza.utilities.SdkHelper;
import com.tordaza.utilities.SdkInitializer;
import com.tordaza.utilities.SessionStarter;
import com.tordaza.utilities.SettingsUtils;
import com.tordaza.workers.SessionRecordingWorker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What a host app, its build and its device give the library (WorkManager, the process lifecycle,
 * the bound screenshot service, a network), the stand-in server, the test's own recipient key pair, and a fresh start
 * for the library's process-wide state, which Robolectric keeps between tests.
 */
public final class TestHost {
    public static final byte[] recipientPrivateKey = X25519.generatePrivateKey();

    public final Application app = RuntimeEnvironment.getApplication();
    public final String configJson;
    public StubServer stub;
    /**
     * Held as the system holds a running service; its handler only keeps it weakly.
     */
    public UEScreenshotService screenshotService;

    public static String config(boolean android, String extraAndroidJson) {
        String publicKey = Base64.encodeToString(publicKey(), Base64.NO_WRAP);
        String androidJson = android ? ",\"android\":{\"recording_enabled\":true,\"frame_capture\":true,\"auto_read_event\":true" + extraAndroidJson + "}" : "";
        return "{\"setting\":{\"id\":\"p1\",\"observability\":{\"enabled\":true,\"server_public_key\":\"" + publicKey + "\"" + androidJson + "}}}";
    }

    public static byte[] publicKey() {
        try {
            return X25519.publicFromPrivate(recipientPrivateKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public TestHost(String configJson) throws Exception {
        this(configJson, null);
    }

    /**
     * Resets the library's state, starts the stand-in with the config and logging key (none when
     * null) and does the host's part.
     */
    public TestHost(String configJson, String loggingKey) throws Exception {
        RecordingService.instance = null;
        SdkHelper.appContext = null;
        SettingsUtils.cachedAppConfig = null;
        CaptureManager.instance = null;
        SessionStarter.instance = null;
        DisplayCrawler.instance = null;
        SdkInitializer.ready.set(false);
        SdkInitializer.pendingOperations.clear();
        SdkHelper.initContext(app);
        this.configJson = configJson;
        stub = new StubServer(0, configJson, loggingKey).start();
        System.setProperty("tordaza.server.url", stub.getBaseUrl());
        System.setProperty("tordaza.log.url", stub.getLogUrl());
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LifecycleDispatcher.init(app);
        ProcessLifecycleOwner.init$lifecycle_process_release(app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Robolectric gives each test a new WindowManagerGlobal, which a process never sees: the
        // registry's spy (installed on first use) is swapped for one on the current instance.
        SpyRegistry.windowManagerSpy.getClass();
        SpyRegistry.windowManagerSpy = WindowManagerSpy.install();
        screenshotService = Robolectric.buildService(UEScreenshotService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UEScreenshotService.class), screenshotService.onBind(null));
    }

    /**
     * What the start does once the config is cached: the session worker wires the library, then
     * recording starts.
     */
    public RecordingService startRecording() {
        SettingsUtils.saveAppConfig(app, configJson);
        TestWorkerBuilder.from(app, SessionRecordingWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
        RecordingService service = RecordingService.getInstance();
        service.startRecording();
        // The main looper only runs when a test idles it, which the ANR watchdog would report.
        service.anrWatchDog.interrupt();
        idle();
        return service;
    }

    public void close() {
        RecordingService service = RecordingService.instance;
        if (service != null && service.recordingSession != null) {
            service.detachSession();
        }
        stub.stop();
        System.clearProperty("tordaza.server.url");
        System.clearProperty("tordaza.log.url");
    }

    /**
     * Runs the main looper until the condition holds; background threads go on meanwhile.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the frames already sent and waits until the screenshot service has saved them.
     */
    public void awaitSavedFrames() throws Exception {
        idle();
        screenshotService.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Waits until every task queued on the recording service before this call has run.
     */
    public static void drainTasks() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        RecordingService.getInstance().executeTask(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
    }

    public List<CapturedEvent> events(String sessionKey) throws InterruptedException {
        drainTasks();
        List<CapturedEvent> events = new DatabaseHelper(app).getEventsForSession(sessionKey);
        return events == null ? new ArrayList<>() : events;
    }

    /**
     * Lets every queued upload worker run, as WorkManager does once the network is there.
     */
    public void runUploads() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(UEUploadWorker.class.getName()).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
            }
        }
    }

    /**
     * Undoes EncryptionHelper's X25519 + SHA-256 + AES-GCM for the test's recipient key.
     */
    public static byte[] decrypt(byte[] data) throws Exception {
        byte[] shared = X25519.computeSharedSecret(recipientPrivateKey, EncryptionHelper.getInstance().encryptedKey);
        SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(shared), "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
