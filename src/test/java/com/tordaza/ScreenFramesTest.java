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

    @After
    public void tearDown() {
        host.close();
    }

    private File[] framesAfterRuns(String configJson) throws Exception {
        host = new TestHost(configJson);
        Activity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        RecordingService service = host.startRecording();
        File folder = new File(service.recordingSession.directoryPath, "uesc");
        int runs = service.captureManager.captureTask.captureCount;
        TestHost.await(() -> service.captureManager.captureTask.captureCount >= runs + 6);
        TestHost.idle();
        service.captureManager.stop();
        Thread.sleep(300);
        File[] frames = folder.listFiles();
        assertNotNull(frames);
        activity.getWindow().getDecorView();
        return frames;
    }

    @Test
    public void unchangedScreenIsSavedOnceEncryptedAtAThirdOfItsSize() throws Exception {
        File[] frames = framesAfterRuns(TestHost.config(true, ""));

        assertEquals(1, frames.length);
        Bitmap frame = BitmapFactory.decodeByteArray(TestHost.decrypt(Files.readAllBytes(frames[0].toPath())), 0,
                (int) TestHost.decrypt(Files.readAllBytes(frames[0].toPath())).length);
        assertNotNull(frame);
        android.view.View decor = org.robolectric.Robolectric.buildActivity(TextActivity.class).setup().get().getWindow().getDecorView();
        assertEquals(decor.getWidth() / 3, frame.getWidth(), 1);
    }

    @Test
    public void configWithoutAndroidSettingsSavesNoFrame() throws Exception {
        assertEquals(0, framesAfterRuns(TestHost.config(false, "")).length);
    }
}
