/*
 * Feeds crawled view trees into MaskTracker instances and keeps a monitor script running in
 * tracked web views. processDisplayTree crawls a root and branches on whether the root is shown.
 * If it is, the tracker is updated and the web monitor refreshed; if not, the tree's views are
 * dropped from the tracker. updateWebMonitor either resets the monitors while recording is active
 * or posts script injection to the main thread. The script is read from app assets once and cached
 * in monitorScript.
 */
package com.tordaza.services.privacy;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordaza.external.displaycrawler.DisplayCrawler;
import com.tordaza.external.displaycrawler.internal.model.DisplayNode;
import com.tordaza.external.displaycrawler.internal.model.capture.CapturedView;
import com.tordaza.external.displaycrawler.internal.model.view.ViewGroupModel;
import com.tordaza.external.displaycrawler.internal.model.view.ViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.WebViewModel;
import com.tordaza.services.recording.CaptureScreenshotBaseTask;
import com.tordaza.utilities.ContextHolder;
import com.tordaza.utilities.MainThreadRunner;
import com.tordaza.utilities.SdkHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class PrivacyMaskCoordinator implements MainThreadRunner {

    public final MaskTracker primaryTracker = new MaskTracker();
    public final MaskTracker secondaryTracker = new MaskTracker();

    public final ContextHolder assetLoader;
    public final CaptureScreenshotBaseTask captureTask;

    public String monitorScript = null;
    /**
     * Bound to the main looper and returned from getHandler for the MainThreadRunner interface.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String currentUrl;

    public PrivacyMaskCoordinator(@NonNull CaptureScreenshotBaseTask captureTask) {
        // The application context is used so the holder does not keep an activity alive.
        this.assetLoader = new ContextHolder(SdkHelper.getContext().getApplicationContext());
        this.captureTask = captureTask;
        this.currentUrl = "";
    }

    @NonNull
    @Override
    public Handler getHandler() {
        return handler;
    }

    public void processDisplayTree(@Nullable MaskTracker tracker, @NonNull ViewGroupModel root) {
        // A null tracker makes the call a no-op.
        if (tracker == null) {
            return;
        }

        final ArrayList<DisplayNode> tree = DisplayCrawler.collectNodes(root);

        if (root.isShown()) {
            tracker.updateTrackedViews(tree);
            updateWebMonitor(tracker);
        } else {
            // Locks the tracker because its maps are edited directly here. This matches the lock
            // its synchronized methods take, so all three removals happen without an interleaved
            // updateTrackedViews. Scroll listeners stay registered on the removed views.
            synchronized (tracker) {
                for (final CapturedView model : ofType(tree, CapturedView.class)) {
                    final View view = model.getView();
                    if (view != null) {
                        tracker.capturedViews.remove(view);
                    }
                }
                for (final WebViewModel model : ofType(tree, WebViewModel.class)) {
                    final WebView webView = model.getWebView();
                    if (webView != null) {
                        tracker.webViews.remove(webView);
                    }
                }
                for (final ViewModel model : ofType(tree, ViewModel.class)) {
                    // Only models that ask for masking are looked up, since updateTrackedViews
                    // stores only those in maskedViews.
                    if (!model.shouldMask()) {
                        continue;
                    }
                    final View view = model.getView();
                    if (view != null) {
                        tracker.maskedViews.remove(view);
                    }
                }
            }
        }
    }

    public void updateWebMonitor(@NonNull MaskTracker tracker) {
        // The emptiness check holds the lock only briefly. With no web views tracked, nothing is
        // reset and the asset is never read.
        synchronized (tracker) {
            if (tracker.webViews.isEmpty()) {
                return;
            }
        }

        // While recording is active, existing monitors are reset instead of injecting the script
        // again.
        if (captureTask.isRecordingActive()) {
            tracker.resetWebMonitors();
        } else {
            // Posted to the main thread because injection ends in evaluateJavascript.
            runOnMain(() -> loadAndInjectScript(tracker));
        }
    }

    public void loadAndInjectScript(@NonNull MaskTracker tracker) {
        // Loads lazily. After a failed read the builder is empty and monitorScript becomes just
        // "javascript:". That value is non-empty, so no later call retries the load.
        if (monitorScript == null || monitorScript.isEmpty()) {
            // Reads the monitor script from the app assets, joining its lines
            final StringBuilder scriptBuilder = new StringBuilder();
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try {
                inputStream = assetLoader.context.getAssets().open("devrev-monitor.min.js");
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line terminators and the lines are joined with no separator:
                    // "a\nb" becomes "ab".
                    scriptBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            final String script = scriptBuilder.toString();
            monitorScript = "javascript:" + script;
        }

        // Runs on the caller's thread, so it should only be reached through the main-thread post
        // in updateWebMonitor.
        tracker.runScriptInWebViews(monitorScript);
    }

    @NonNull
    private static <T> ArrayList<T> ofType(@NonNull ArrayList<DisplayNode> tree, @NonNull Class<T> targetType) {
        final ArrayList<T> filtered = new ArrayList<>();
        for (final DisplayNode model : tree) {
            if (targetType.isInstance(model)) {
                final T instance = (T) model;
                filtered.add(instance);
            }
        }
        return filtered;
    }
}
