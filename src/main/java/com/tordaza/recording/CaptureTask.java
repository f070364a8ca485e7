package com.tordaza.recording;

import android.content.Context;
import android.os.Bundle;

import com.tordaza.models.recording.RecordingSession;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.services.screenshot.ScreenshotData;
import com.tordaza.utilities.BitmapEncryptor;
import com.tordaza.utilities.SdkLogger;

import java.io.File;
import java.util.logging.Level;

/**
 * Saves one frame, encrypted, into the current session's "uesc" folder and counts it. Frames that
 * arrive with no session being recorded are dropped.
 */
public final class CaptureTask implements Runnable {

    public final Bundle bundle;
    public final Context context;

    public CaptureTask(Bundle bundle, Context context) {
        this.bundle = bundle;
        this.context = context;
    }

    @Override
    public void run() {
        // The class loader must be set before getParcelable, so that the bundle can unmarshal
        // ScreenshotData.
        bundle.setClassLoader(ScreenshotData.class.getClassLoader());
        // Reads the frame under the "Key_Bundle" key; a missing or mistyped entry yields null and
        // the frame is dropped.
        ScreenshotData data = bundle.getParcelable("Key_Bundle");
        RecordingSession session = RecordingService.getInstance().recordingSession;
        // The session is read once, so a stop that happens during the save still writes into that
        // session's folder.
        if (data == null || data.bitmap == null || session == null) return;
        File folder = new File(session.directoryPath, "uesc");
        // mkdirs is a no-op when the folder exists, so calling it on every frame is cheap.
        folder.mkdirs();
        // The name is the wall-clock millis plus the frame count, so with a count of 3 the name
        // ends in "_3.webp".
        File file = new File(folder, System.currentTimeMillis() + "_" + session.screenshotCount + ".webp");
        // 80 is the save quality; the count advances only on success, so it matches the number of
        // files kept.
        if (BitmapEncryptor.saveEncryptedBitmap(data.bitmap, file, 80)) {
            session.screenshotCount++;
        } else {
            // Deleting a partial file keeps zipSession from packing a broken frame.
            file.delete();
            SdkLogger.logger.log(Level.INFO, "Frame not saved");
        }
    }
}
