/*
 * Compresses a bitmap to WEBP, encrypts the bytes for the server public key held in the app
 * config, and writes the result to a file. The call runs through a fixed gate: a valid config,
 * then enough heap, then compression, then encryption, and only then the write. It returns false
 * on a null bitmap, a missing or invalid config, low memory, a null encryption result or any
 * thrown Error or Exception.
 */
package com.tordaza.utilities;

import android.graphics.Bitmap;

import com.tordaza.logging.LoggerManager;
import com.tordaza.networkmodels.tasklist.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.logging.Level;

public abstract class BitmapEncryptor {
    public static boolean saveEncryptedBitmap(Bitmap bitmap, File file, int quality) {
        if (bitmap == null) {
            SdkLogger.logger.log(Level.WARNING, "Cannot save bitmap: bitmap or file is null");
            return false;
        }
        try {
            // The stream is opened before any check runs, so the file is created or truncated even
            // when a later check returns false.
            try (FileOutputStream out = new FileOutputStream(file)) {
                AppConfig appConfig = SettingsUtils.getAppConfig(SdkHelper.getContext());
                if (appConfig == null || !appConfig.isValidAndroidSettingsPresent()) {
                    SdkLogger.logger.log(Level.INFO, "Couldn't load app config to save encrypted bitmap");
                    return false;
                }
                Runtime runtime = Runtime.getRuntime();
                // Heap still obtainable is the growth room left plus the free part of the current
                // heap. For example, max 256 MB, total 200 MB and free 10 MB gives 66 MB.
                long freeMem = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
                if (freeMem <= 1024 * 1024) { // skip when there is no more than 1 MB of heap headroom
                    SdkLogger.logger.log(Level.WARNING, "Skipping encrypted save due to low memory headroom");
                    return false;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The quality value goes straight to Bitmap.compress, where it is read on a 0 to
                // 100 scale.
                bitmap.compress(Bitmap.CompressFormat.WEBP, quality, baos);

                byte[] imageBytes = baos.toByteArray();

                // Encrypt using X25519 + AES-256-GCM
                byte[] encrypted = EncryptionHelper.getInstance().encryptForRecipient(appConfig.getPlugSettings().getObservability().getServerPublicKey(), imageBytes);

                Arrays.fill(imageBytes, (byte) 0); // clear local image bytes in memory

                if (encrypted == null) {
                    SdkLogger.logger.log(Level.WARNING, "Encryption returned null, skipping save");
                    return false;
                }

                out.write(encrypted);
                out.flush();
            }
            return true;
        } catch (Error | Exception e) {
            LoggerManager.getInstance().e("DevRevLogs", LoggingUtils.getInstance().createMessage("EncryptionUtil", "Failed to save encrypted bitmap: " + e.getMessage()));
            SdkLogger.logger.log(Level.WARNING, "Failed to save encrypted bitmap: " + e.getMessage());
            return false;
        }
    }

}
