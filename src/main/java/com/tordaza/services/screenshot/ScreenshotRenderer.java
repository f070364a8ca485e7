/*
 * Builds frames of an Activity window at one third scale. A pooled bitmap is filled by PixelCopy,
 * and on a dedicated render thread optional CaptureModel content is drawn in and overlay
 * rectangles are covered with a stretched black 1x1 bitmap. When a dialog window has bounds, the
 * frame is dimmed and the dialog's view is composited on top before the frame is handed to the
 * sink task. Work moves between the main handler, which calls CaptureModel and draws views, and
 * the render handler, which receives the PixelCopy callback and does the canvas work. The shared
 * canvas field is only touched by those render-thread steps. On a failure the frame bitmap is
 * generally returned to BitmapPool.
 */
package com.tordaza.services.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.tordaza.external.displaycrawler.internal.model.capture.CaptureModel;
import com.tordaza.services.recording.CaptureScreenshotBaseTask;
import com.tordaza.services.recording.CaptureScreenshotTask;
import com.tordaza.services.specification.FrameSpec;
import com.tordaza.services.specification.OverlayItem;
import com.tordaza.services.specification.WindowSpecification;
import com.tordaza.utilities.MainThreadRunner;
import com.tordaza.utilities.ViewUtils;

import java.util.List;

public final class ScreenshotRenderer implements MainThreadRunner {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Started in the constructor; PixelCopy results and every compositing step run on its looper.
     */
    public final HandlerThread renderThread = new HandlerThread("com.tordaza.sdk.queue.render", Process.THREAD_PRIORITY_DEFAULT);
    public final Handler renderHandler;
    /**
     * A 1x1 black bitmap that drawBitmap stretches over each overlay rect, covering that area in
     * solid black.
     */
    public final Bitmap blankBitmap;
    /**
     * Reused across steps: each use attaches a target with setBitmap and detaches it afterwards
     * with setBitmap(null).
     */
    public final Canvas canvas = new Canvas();
    /**
     * dispatchFrame casts this to CaptureScreenshotTask; any other subtype fails there, and the
     * frame is logged and released.
     */
    public final CaptureScreenshotBaseTask sink;

    public ScreenshotRenderer(CaptureScreenshotBaseTask sink) {
        // getLooper needs a started thread, so start must come before the handler is created.
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());

        blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        blankBitmap.eraseColor(Color.BLACK);

        this.sink = sink;
    }

    @Override
    public final Handler getHandler() {
        return mainHandler;
    }

    public final void captureActivity(FrameSpec cs, Activity activity) {
        Window window = activity.getWindow();
        if (!ViewUtils.isWindowVisible(window)) {
            return;
        }

        Bitmap bitmap = null;
        try {
            // Frames are captured at a third of the window size.
            int bitmapWidth = cs.bounds.width() / 3;
            int bitmapHeight = cs.bounds.height() / 3;
            // Bounds under 3 px in either dimension round to 0, and nothing is captured; for
            // example, 1080x2340 becomes a 360x780 bitmap.
            if (bitmapWidth > 0 && bitmapHeight > 0) {
                bitmap = BitmapPool.obtain(bitmapWidth, bitmapHeight);
            }
            if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()) {
                captureWindow(cs, window, bitmap);
            }
        } catch (Exception e) {
            logError(e, "DevRev : SC -> " + e.getMessage());
            releaseToPool(bitmap);
        }
    }

    /**
     * Both try levels log and return the bitmap to the pool. Once PixelCopy has been requested,
     * ownership of the bitmap passes to the asynchronous callback chain.
     */
    public final void captureWindow(FrameSpec cs, Window window, Bitmap bitmap) {
        try {
            // PixelCopy.request with a Window needs API 26 (O).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                throw new CaptureException("PixelCopy not supported on this API version");
            }
            View decorView = window.getDecorView();
            if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0 || decorView.getVisibility() != View.VISIBLE) {
                throw new CaptureException("Can't make a screenshot because the view has not been rendered yet");
            }
            // A failure from here on is logged and the bitmap goes back to the pool.
            try {
                // The frame is skipped while the sink reports that recording is active.
                if (sink.isRecordingActive()) {
                    throw new CaptureException("Can't make a screenshot because of privacy issues, SKIPPING FRAME");
                }
                if (bitmap.isMutable() && !bitmap.isRecycled()) {
                    // The callback is delivered through renderHandler, so everything that follows
                    // runs on the render thread.
                    PixelCopy.request(window, bitmap, result -> {
                        try {
                            onPixelCopyResult(bitmap, cs, result);
                        } catch (Exception e) {
                            logError(e, "DevRev : SC -> " + e.getMessage());
                            releaseToPool(bitmap);
                        }
                    }, renderHandler);
                }
            } catch (Exception e) {
                logError(e, "DevRev : SC -> " + e.getMessage());
                releaseToPool(bitmap);
            }
        } catch (Exception e) {
            logError(e, "DevRev : SC -> " + e.getMessage());
            releaseToPool(bitmap);
        }
    }

    public final void onPixelCopyResult(Bitmap bitmap, FrameSpec cs, int result) {
        // On failure the bitmap is released and the throw lands in the callback's catch, which
        // releases it again; the pool's contains check keeps this from becoming a duplicate entry.
        if (result != PixelCopy.SUCCESS) {
            releaseToPool(bitmap);
            throw new CaptureException("PixelCopy failed, result code = " + result);
        }
        if (bitmap == null || !bitmap.isMutable() || bitmap.isRecycled()) {
            return;
        }
        // With a CaptureModel, the surface content is drawn in first and then highlights are
        // drawn; otherwise highlights are drawn directly.
        if (cs.captureInfo.activityWindow.findCaptureModel() != null) {
            captureSurface(bitmap, cs);
        } else {
            drawHighlights(bitmap, cs);
        }
    }

    public final void captureSurface(Bitmap bitmap, FrameSpec cs) {
        CaptureModel captureModel = cs.captureInfo.activityWindow.findCaptureModel();
        if (bitmap == null || !bitmap.isMutable() || bitmap.isRecycled()) {
            return;
        }
        // The CaptureModel call is made from the main thread.
        runOnMain(() -> generateViewBitmap(captureModel, bitmap, cs));
    }

    public final void generateViewBitmap(CaptureModel captureModel, Bitmap bmp, FrameSpec cs) {
        try {
            // The view bitmap is delivered through mainHandler; copying, scaling and drawing then
            // move to the render thread.
            captureModel.generateViewBitmapAsync(mainHandler, viewBitmap -> {
                // Without a usable view bitmap the frame is dropped, and goes back to the pool.
                if (viewBitmap == null) {
                    releaseToPool(bmp);
                    return;
                }
                try {
                    if (!viewBitmap.isMutable() || viewBitmap.isRecycled()) {
                        releaseToPool(bmp);
                        return;
                    }
                    runOnRenderThread(() -> {
                        // The view bitmap is copied and then given to the pool at once, so the
                        // pool may reuse it while the copy is being drawn.
                        Bitmap safeCopy = viewBitmap.copy(viewBitmap.getConfig(), true);
                        BitmapPool.release(viewBitmap);
                        if (safeCopy == null || safeCopy.isRecycled()) return;
                        try {
                            // The original rect is divided by three inside drawScaled to match the
                            // one-third frame.
                            drawScaled(bmp, safeCopy, captureModel.getOriginalRect());
                        } finally {
                            BitmapPool.release(safeCopy);
                        }
                        drawHighlights(bmp, cs);
                    });
                } catch (Exception | Error e) {
                    logError(e, "DevRev : Activity Surface Capture failed: " + e.getMessage());
                }
            });
        } catch (Exception | Error e) {
            logError(e, "DevRev : Activity Surface Capture failed: " + e.getMessage());
        }
    }

    /**
     * Covers each activity overlay rect in black, then either dims and composites the dialog
     * window or dispatches the frame as it is.
     */
    public final void drawHighlights(Bitmap bitmap, FrameSpec cs) {
        if (bitmap == null || !bitmap.isMutable() || bitmap.isRecycled()) {
            return;
        }
        WindowSpecification windowSpec = cs.captureInfo.activityWindow;
        canvas.setBitmap(bitmap);
        List<OverlayItem> overlays = windowSpec.getOverlays();
        canvas.save();
        for (OverlayItem overlayItem : overlays) {
            canvas.drawBitmap(blankBitmap, null, overlayItem.rect, null);
        }
        canvas.restore();
        canvas.setBitmap(null);
        Rect windowRect = cs.captureInfo.dialogWindow.getBounds();
        // A non-empty dialog rect means there is a dialog to composite.
        boolean hasArea = windowRect.left <= windowRect.right && windowRect.top <= windowRect.bottom && !windowRect.isEmpty();
        if (hasArea) {
            applyDimming(bitmap, cs);
        } else {
            dispatchFrame(bitmap, cs);
        }
    }

    /**
     * Darkens the whole frame by the dialog's alpha; for example, 0.5 gives drawARGB(127,0,0,0),
     * since 127.5 is truncated. The dialog's view is then drawn on the main thread and composited
     * back on the render thread.
     */
    public final void applyDimming(Bitmap bitmap, FrameSpec cs) {
        CaptureTarget windowSpec = cs.captureInfo.dialogWindow;
        boolean hasDim = windowSpec.getAlpha() > 0.0f;
        canvas.setBitmap(bitmap);
        float alpha = windowSpec.getAlpha();
        if (hasDim) {
            canvas.save();
            canvas.drawARGB((int) (alpha * 255.0f), 0, 0, 0);
            canvas.restore();
        }
        canvas.setBitmap(null);
        if (!bitmap.isMutable() || bitmap.isRecycled()) return;
        runOnMain(() -> {
            try {
                Bitmap capturedBitmap = captureView(windowSpec);
                runOnRenderThread(() -> {
                    compositeCapture(bitmap, capturedBitmap, windowSpec, cs);
                });
            } catch (Exception | Error e) {
                logError(e, "DevRev : oASC-rouit: -> " + e.getMessage());
                // If drawing the view fails, the frame is dropped and its bitmap goes back to the
                // pool.
                releaseToPool(bitmap);
            }
        });
    }

    /**
     * Draws the captured dialog at its screen bounds divided by three and returns that capture to
     * the pool even if drawing throws. It then covers the dialog's overlay rects and dispatches
     * the frame.
     */
    public final void compositeCapture(Bitmap bitmap, Bitmap capturedBitmap, CaptureTarget windowSpec, FrameSpec cs) {
        try {
            Rect bounds = windowSpec.getBounds();
            if (capturedBitmap != null) {
                drawScaled(bitmap, capturedBitmap, bounds);
            }
        } finally {
            BitmapPool.release(capturedBitmap);
        }
        if (!bitmap.isMutable() || bitmap.isRecycled()) return;
        canvas.setBitmap(bitmap);
        List<OverlayItem> overlays = cs.captureInfo.dialogWindow.getOverlays();
        canvas.save();
        // Overlay rects are used as given, without the divide by three that drawScaled applies.
        for (OverlayItem overlayItem : overlays) {
            canvas.drawBitmap(blankBitmap, null, overlayItem.rect, null);
        }
        canvas.restore();
        canvas.setBitmap(null);
        dispatchFrame(bitmap, cs);
    }

    public final void dispatchFrame(Bitmap bitmap, FrameSpec cs) {
        try {
            // The recording state is checked again because it may have changed during the
            // asynchronous chain.
            if (sink.isRecordingActive()) {
                throw new CaptureException("Can't make a screenshot because of privacy issues, SKIPPING FRAME");
            }
            if (bitmap == null || !bitmap.isMutable() || bitmap.isRecycled()) return;

            ScreenshotPayload screenshotPayload = new ScreenshotPayload(bitmap, cs);
            ((CaptureScreenshotTask) sink).saveScreenshot(screenshotPayload);
        } catch (Exception e) {
            logError(e, "DevRev : SC -> " + e.getMessage());
            releaseToPool(bitmap);
        }
    }

    /**
     * Divides both the destination rect and the source size by three using integer division. For
     * example, a rect of (90,300,990,1500) becomes (30,100,330,500), and a 900x1200 source is
     * scaled to 300x400. Immutable or recycled sources, and sources under 3 px on a side, draw
     * nothing.
     */
    public final void drawScaled(Bitmap dst, Bitmap src, Rect dstRect) {
        if (!src.isMutable() || src.isRecycled()) {
            return;
        }
        Rect scaledDstRect = new Rect(
                dstRect.left / 3,
                dstRect.top / 3,
                dstRect.right / 3,
                dstRect.bottom / 3);
        Bitmap scaledSrc = null;
        if (!src.isRecycled()) {
            int scaledWidth = src.getWidth() / 3;
            int scaledHeight = src.getHeight() / 3;
            if (scaledWidth > 0 && scaledHeight > 0) {
                scaledSrc = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, false);
            }
        }
        if (scaledSrc != null && !scaledSrc.isRecycled()) {
            // Guards against putting src itself into the pool if createScaledBitmap returns its
            // input.
            boolean createdNew = scaledSrc != src;
            if (dst.isRecycled()) {
                if (createdNew) {
                    BitmapPool.release(scaledSrc);
                }
            } else {
                canvas.setBitmap(dst);
                canvas.drawBitmap(scaledSrc, null, scaledDstRect, null);
                canvas.setBitmap(null);
                if (createdNew) {
                    BitmapPool.release(scaledSrc);
                }
            }
        }
    }

    public final void runOnRenderThread(Runnable task) {
        // Runs inline when already on the render thread, which keeps the steps in order; otherwise
        // it posts. Exceptions are logged either way.
        if (Thread.currentThread() == renderHandler.getLooper().getThread()) {
            runSafely(task);
        } else {
            renderHandler.post(() -> runSafely(task));
        }
    }

    /**
     * Drops pending callbacks on both handlers and stops the render looper. The pool is static, so
     * its bitmaps are recycled and cleared for every user of BitmapPool, under the pool's lock.
     */
    public final void dispose() {
        mainHandler.removeCallbacksAndMessages(null);
        renderHandler.removeCallbacksAndMessages(null);
        if (renderThread != null) renderThread.quitSafely();
        if (blankBitmap != null && !blankBitmap.isRecycled()) blankBitmap.recycle();
        synchronized (BitmapPool.POOL_LOCK) {
            for (Bitmap bitmap : BitmapPool.pool) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            BitmapPool.pool.clear();
        }
    }

    /**
     * Draws the target's view at full size, with each side at least 1 px, into a pooled ARGB_8888
     * bitmap; applyDimming calls this on the main thread. Returns null when there is no target, no
     * view, or a zero-sized view.
     */
    public static Bitmap captureView(CaptureTarget target) {
        if (target == null) {
            return null;
        }
        View view = target.getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Rect bounds = target.getBounds();
        int bitmapWidth = Math.max(1, bounds.width());
        int bitmapHeight = Math.max(1, bounds.height());
        Bitmap viewBitmap = BitmapPool.obtain(bitmapWidth, bitmapHeight);
        Canvas canvas = new Canvas(viewBitmap);
        canvas.save();
        view.draw(canvas);
        canvas.restore();
        return viewBitmap;
    }

    public static void logError(Throwable th, String label) {
        // Logs at INFO under tag "b", with the label followed by the stack trace.
        Log.println(Log.INFO, "b", label + '\n' + Log.getStackTraceString(th));
    }

    /**
     * Exceptions are logged and swallowed; Errors still propagate.
     */
    public static void runSafely(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            logError(e, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Release failures are logged rather than thrown, so this can be called inside catch blocks.
     */
    public static void releaseToPool(Bitmap bitmap) {
        runSafely(() -> {
            BitmapPool.release(bitmap);
        });
    }
}
