/*
 * Checks that the capture loop saves frames of an activity only when the config enables Android
 * capture, and that an unchanged screen is stored just once, encrypted, at a third of the window's
 * size. framesAfterRuns starts a TestHost with the given config and shows TextActivity. It then
 * starts recording and waits for six more capture runs. Finally it stops capturing and waits for
 * the screenshot service to finish writing before it lists the session's uesc folder.
 */
package com.tordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.tordaza.services.recording.RecordingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenFramesTest {

    /**
     * A fixed layout with a single text, so every capture run sees the same content.
     */
    public static class TextActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Order summary");
            setContentView(text);
        }
    }

    private TestHost host;
    private Activity activity;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The frames saved over several capture runs of an unchanged activity.
     */
    private File[] framesAfterRuns(String configJson) throws Exception {
        host = new TestHost(configJson);
        activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        RecordingService service = host.startRecording();
        // Runs are counted from the value after startRecording, because captures may already have
        // run during the start.
        int runs = service.captureManager.captureTask.captureCount;
        TestHost.await(() -> service.captureManager.captureTask.captureCount >= runs + 6);
        // Stopping first and then flushing the service's executor ensures that no frame is still
        // being written when the folder is listed.
        service.captureManager.stop();
        host.awaitSavedFrames();
        File[] frames = new File(service.recordingSession.directoryPath, "uesc").listFiles();
        assertNotNull(frames);
        return frames;
    }

    @Test
    public void unchangedScreenIsSavedOnceEncryptedAtAThirdOfItsSize() throws Exception {
        File[] frames = framesAfterRuns(TestHost.config(true, ""));

        assertEquals(1, frames.length);
        byte[] webp = TestHost.decrypt(Files.readAllBytes(frames[0].toPath()));
        Bitmap frame = BitmapFactory.decodeByteArray(webp, 0, webp.length);
        // Integer division: a decor view 480 pixels wide gives a frame 160 pixels wide.
        assertEquals(activity.getWindow().getDecorView().getWidth() / 3, frame.getWidth());
        assertEquals(activity.getWindow().getDecorView().getHeight() / 3, frame.getHeight());
    }

    @Test
    public void configWithoutAndroidSettingsSavesNoFrame() throws Exception {
        // config(false, ...) leaves out the android block; the folder still exists, since
        // listFiles is non-null, but it stays empty.
        assertEquals(0, framesAfterRuns(TestHost.config(false, "")).length);
    }
}
