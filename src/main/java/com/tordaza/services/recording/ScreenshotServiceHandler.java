/*
 * Main-thread Handler that turns three message codes into work on a UEScreenshotService. One
 * stores a device id read from the message's Bundle, one stores a flag taken from arg1, and one
 * queues a CaptureTask built from the message's data Bundle on the service's executor. The service
 * is held weakly, so any message that arrives after the service has been collected is dropped
 * without effect.
 */
package com.tordaza.services.recording;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tordaza.ErrorFormatter;
import com.tordaza.recording.CaptureTask;
import com.tordaza.services.UEScreenshotService;
import com.tordaza.utilities.Constants;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SettingsUtils;

import java.lang.ref.WeakReference;
import java.util.logging.Level;

public final class ScreenshotServiceHandler extends Handler {
    public final WeakReference<UEScreenshotService> serviceRef;

    public ScreenshotServiceHandler(UEScreenshotService service) {
        // Binding to the main looper means handleMessage always runs on the main thread, whichever
        // thread sends the message.
        super(Looper.getMainLooper());
        this.serviceRef = new WeakReference<>(service);
    }

    @Override
    public final void handleMessage(Message message) {
        UEScreenshotService service = serviceRef.get();
        if (service == null) {
            return;
        }

        if (message.what == 45855) {
            Bundle bundle = message.obj == null ? null : (Bundle) message.obj;
            // With no Bundle an empty id is stored; with a Bundle that lacks the key, getString
            // returns null and that null is passed on.
            String deviceId = bundle == null ? "" : bundle.getString("user_device_id");
            SettingsUtils.setUserDeviceId(service.getBaseContext(), deviceId);
        } else if (message.what == 124249) {
            Constants.setFlag(service.getBaseContext(), message.arg1);
        } else if (message.what == 234567) {
            Bundle bundle = message.getData();
            // A task is only queued while the executor is still open and the message carries a
            // data Bundle; otherwise the message is ignored.
            if (bundle != null && !service.executor.isShutdown()) {
                try {
                    service.executor.execute(new CaptureTask(bundle, service.getBaseContext()));
                } catch (Exception e) {
                    SdkLogger.logger.log(Level.SEVERE,
                            ErrorFormatter.format(e, new StringBuilder("Ex : SSService - save() : ")));
                }
            }
        }
    }
}
