package com.tordaza.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.tordaza.services.recording.ScreenshotServiceHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that receives frames through its messenger and saves each one on its own
 * single background thread.
 */
public final class UEScreenshotService extends Service {

    public final ExecutorService executor = Executors.newSingleThreadExecutor(new ServiceThreadFactory());
    public Messenger messenger;

    @Override
    public IBinder onBind(Intent intent) {
        if (messenger == null) {
            messenger = new Messenger(new ScreenshotServiceHandler(this));
        }
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
