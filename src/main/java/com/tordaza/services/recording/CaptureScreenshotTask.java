/*
 * Concrete capture task: captureFrame renders the running activity only when every check passes,
 * turning each failed check into a ScreenshotSkippedException that is logged and swallowed.
 * saveScreenshot sends a rendered frame's data to the image messenger in a bundle, skips a frame
 * identical to the last one sent, and keeps a copy of each sent bitmap for that comparison.
 */
package com.tordaza.services.recording;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tordaza.ErrorFormatter;
import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.logging.LoggerManager;
import com.tordaza.services.screenshot.ScreenshotData;
import com.tordaza.services.screenshot.ScreenshotPayload;
import com.tordaza.services.screenshot.ScreenshotRenderer;
import com.tordaza.services.screenshot.ScreenshotSkippedException;
import com.tordaza.services.specification.FrameSpec;
import com.tordaza.utilities.BitmapUtils;
import com.tordaza.utilities.LoggingUtils;
import com.tordaza.utilities.SdkHelper;
import com.tordaza.utilities.SdkLogger;

import java.util.logging.Level;

public final class CaptureScreenshotTask extends CaptureScreenshotBaseTask {

    public CaptureScreenshotTask(Messenger timestampMessenger, Messenger imageMessenger) {
        super(timestampMessenger, imageMessenger);
    }

    @Override
    public final void captureFrame(FrameSpec frameSpec, Activity runningActivity) {
        // When the gate reports active, the method returns without rendering or logging anything.
        if (!isRecordingActive()) {
            try {
                Rect bounds = frameSpec.bounds;
                // The frame bounds must be ordered and non-empty; then the capture info must be
                // inactive, the mask provider absent or not asking to skip, and memory not low,
                // checked in that order.
                if (bounds.left <= bounds.right && bounds.top <= bounds.bottom && !bounds.isEmpty()) {
                    if (!frameSpec.captureInfo.active) {
                        MaskLocationProvider maskProvider = RecordingService.getInstance().maskLocationProvider;
                        if (maskProvider == null || !maskProvider.provideSnapshotMask().shouldSkip()) {
                            if (!SdkHelper.isLowMemory()) {
                                renderer.captureActivity(frameSpec, runningActivity);
                                return;
                            }
                            throw new ScreenshotSkippedException("Can't make a screenshot because of low memory, SKIPPING FRAME");
                        }
                        throw new ScreenshotSkippedException("Can't make a screenshot because of privacy issues, SKIPPING FRAME");
                    }
                    throw new ScreenshotSkippedException("Can't make a screenshot because of privacy issues, SKIPPING FRAME");
                }
                throw new ScreenshotSkippedException("Can't make a screenshot because of privacy issues, SKIPPING FRAME");
            } catch (Exception e) {
                // Skips are logged through the renderer and not rethrown, so run finishes normally
                // and the count still advances.
                ScreenshotRenderer.logError(e, "Northwind : SC -> " + e.getMessage());
            }
        }
    }

    public final void saveScreenshot(ScreenshotPayload payload) {
        ScreenshotData data = payload.data;
        try {
            // Without an image messenger nothing is sent and lastBitmap stays as it was.
            if (imageMessenger == null) return;
            try {
                // identical frames are not sent again
                if (lastBitmap != null) {
                    if (BitmapUtils.areSame(lastBitmap, data.bitmap)) return;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("Key_Bundle", data);
                    Message msg = Message.obtain();
                    // message id for a screenshot image
                    msg.what = 234567;
                    msg.setData(bundle);
                    imageMessenger.send(msg);
                } else {
                    // The first frame, with no previous bitmap to compare against, is always sent.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("Key_Bundle", data);
                    Message msg = Message.obtain();
                    msg.what = 234567;
                    msg.setData(bundle);
                    imageMessenger.send(msg);
                }
                // A mutable copy is stored after a successful send, so later changes to the sent
                // bitmap don't alter the comparison; a send that throws leaves the previous copy
                // in place.
                lastBitmap = data.bitmap.copy(data.bitmap.getConfig(), true);
            } catch (DeadObjectException e) {
                LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG,
                        LoggingUtils.getInstance().createMessage(this.getClass().getSimpleName(),
                                "CaptureScreenshotBaseTask - saveScreenshotImage() - DeadObjectException: " + e.getMessage()));
                SdkLogger.logger.log(Level.SEVERE, "Error CST - saveBMP() -DeadObject- : " + e.getMessage());
            }
        } catch (RemoteException e) {
            LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG,
                    LoggingUtils.getInstance().createMessage(this.getClass().getSimpleName(),
                            "CaptureScreenshotBaseTask - saveScreenshotImage() - RemoteException: " + e.getMessage()));
            SdkLogger.logger.log(Level.SEVERE, "Error CST - saveBMP() -RemoteException- : " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG,
                    LoggingUtils.getInstance().createMessage(this.getClass().getSimpleName(),
                            "CaptureScreenshotBaseTask - saveScreenshotImage() - Exception: " + e.getMessage()));
            String msg = ErrorFormatter.format(e, new StringBuilder("Ex: CST - sBMP "));
            SdkLogger.logger.log(Level.SEVERE, msg);
            e.printStackTrace();
        }
    }
}
