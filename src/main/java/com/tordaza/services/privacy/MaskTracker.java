/*
 * Keeps three weakly keyed maps from live Android views to their crawler models: captured views,
 * web views and views that ask to be masked. updateTrackedViews syncs these maps with a freshly
 * crawled display tree and registers this object as a scroll listener on captured and web views.
 * The getters then turn the maps into on-screen rects for masking. Scroll callbacks go through a
 * main-looper handler that resets the web-view monitors. Public methods synchronize on the
 * instance, and callers that edit the maps directly lock the same object.
 */
package com.tordaza.services.privacy;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.tordaza.external.displaycrawler.internal.model.DisplayNode;
import com.tordaza.external.displaycrawler.internal.model.Visibility;
import com.tordaza.external.displaycrawler.internal.model.capture.CapturedView;
import com.tordaza.external.displaycrawler.internal.model.view.ViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.WebViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class MaskTracker implements ViewTreeObserver.OnScrollChangedListener {

    /**
     * Weak keys let a view that is garbage collected drop out of tracking without an explicit
     * remove.
     */
    public final WeakHashMap<View, ViewModel> maskedViews = new WeakHashMap<>();
    public final WeakHashMap<View, CapturedView> capturedViews = new WeakHashMap<>();
    public final WeakHashMap<WebView, WebViewModel> webViews = new WeakHashMap<>();

    /**
     * The callback form means handleScrollMessage's return value decides whether the Handler's own
     * handleMessage also runs.
     */
    public final Handler scrollHandler = new Handler(Looper.getMainLooper(), this::handleScrollMessage);

    /**
     * Runs in two phases: first add or refresh entries from the tree, then drop views that are
     * neither attached nor shown. Views absent from this tree are not removed just for being
     * absent.
     */
    public synchronized void updateTrackedViews(ArrayList<DisplayNode> displayTree) {
        for (final CapturedView view : ofType(displayTree, CapturedView.class)) {
            final View actualView = view.getView();
            // An already tracked view keeps the model it was first stored with. Unlike
            // maskedViews, captured and web entries are not refreshed on later crawls.
            if (actualView != null && !capturedViews.containsKey(actualView)) {
                // A view tracked before, cleared or pruned since, may still hold the listener.
                actualView.getViewTreeObserver().removeOnScrollChangedListener(this);
                actualView.getViewTreeObserver().addOnScrollChangedListener(this);
                capturedViews.put(actualView, view);
            }
        }

        // Web views follow the same once-per-stint registration as captured views above.
        for (final WebViewModel webView : ofType(displayTree, WebViewModel.class)) {
            final WebView actualWebView = webView.getWebView();
            if (actualWebView != null && !webViews.containsKey(actualWebView)) {
                actualWebView.getViewTreeObserver().removeOnScrollChangedListener(this);
                actualWebView.getViewTreeObserver().addOnScrollChangedListener(this);
                webViews.put(actualWebView, webView);
            }
        }

        // Only views whose model asks for masking are kept, each with its newest model so the rect
        // follows the view; a view that stopped asking, as after unmaskView, is dropped.
        for (final ViewModel view : ofType(displayTree, ViewModel.class)) {
            if (view.shouldMask()) {
                final View actualView = view.getView();
                if (actualView != null) {
                    maskedViews.put(actualView, view);
                }
            } else if (view.getView() != null) {
                maskedViews.remove(view.getView());
            }
        }

        pruneDeadViews();

        // Iterates over a HashMap copy because removing from the WeakHashMap while walking it
        // directly would throw ConcurrentModificationException.
        for (final Map.Entry<View, CapturedView> entry : new HashMap<>(capturedViews).entrySet()) {
            final View actualView = entry.getKey();
            // Removal needs both conditions. A view that is still attached but hidden, or shown
            // yet detached, stays tracked until a later crawl.
            if (!actualView.isAttachedToWindow() && !actualView.isShown()) {
                capturedViews.remove(actualView);
            }
        }

        for (final Map.Entry<WebView, WebViewModel> entry : new HashMap<>(webViews).entrySet()) {
            final WebView webView = entry.getKey();
            if (!webView.isAttachedToWindow() && !webView.isShown()) {
                webViews.remove(webView);
            }
        }

        for (final Map.Entry<View, ViewModel> entry : new HashMap<>(maskedViews).entrySet()) {
            final View actualView = entry.getKey();
            if (!actualView.isAttachedToWindow() && !actualView.isShown()) {
                maskedViews.remove(actualView);
            }
        }
    }

    /**
     * Unregisters the listener from every captured and web view before clearing, so those views
     * send no more scroll callbacks. Masked views never had a listener.
     */
    public synchronized void clearTracked() {
        pruneDeadViews();
        for (View view : capturedViews.keySet()) view.getViewTreeObserver().removeOnScrollChangedListener(this);
        for (WebView view : webViews.keySet()) view.getViewTreeObserver().removeOnScrollChangedListener(this);
        capturedViews.clear();
        maskedViews.clear();
        webViews.clear();
    }

    /**
     * Only attached, shown and fully loaded web views, with progress exactly 100, get the script.
     * Each result string is handed to that view's model. WebView.evaluateJavascript must be called
     * on the UI thread.
     */
    public synchronized void runScriptInWebViews(@NonNull String scriptSource) {
        for (final Map.Entry<WebView, WebViewModel> entry : new HashMap<>(webViews).entrySet()) {
            final WebView webView = entry.getKey();
            if (!webView.isAttachedToWindow() || !webView.isShown() || webView.getProgress() != 100) {
                continue;
            }
            final WebViewModel webModel = entry.getValue();
            webView.evaluateJavascript(scriptSource, webModel::updateWebDisplayMonitor);
        }
    }

    /**
     * Works on a copy of the values so resetting a monitor cannot disturb the map while it is
     * walked.
     */
    public synchronized void resetWebMonitors() {
        for (final WebViewModel webView : new ArrayList<>(webViews.values())) {
            webView.resetMonitor();
        }
    }

    /**
     * Returns true as soon as any web model reports scrolling or zooming. It returns false when no
     * web views are tracked.
     */
    public synchronized boolean isWebViewMoving() {
        for (final Map.Entry<WebView, WebViewModel> entry : new HashMap<>(webViews).entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            final WebViewModel model = entry.getValue();
            if (model != null && (model.isScrolling() || model.isZooming())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onScrollChanged() {
        // Cancelling pending messages before re-posting merges a burst of scroll callbacks, so at
        // most one of each message is queued. Message 1 runs on the next loop turn and resets the
        // web monitors.
        scrollHandler.removeMessages(0);
        scrollHandler.removeMessages(1);
        scrollHandler.sendEmptyMessageDelayed(1, 0);
        scrollHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Flattens the masked locations of every shown, attached captured view into one list. HashMap
     * iteration order is unspecified, so the rects come back in no fixed order.
     */
    public synchronized ArrayList<Rect> getCapturedMaskLocations() {
        final ArrayList<Rect> result = new ArrayList<>();
        for (final Map.Entry<View, CapturedView> entry : new HashMap<>(capturedViews).entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            final CapturedView capturedView = entry.getValue();
            if (capturedView == null || !capturedView.isShown() || !capturedView.isAttachedToWindow()) {
                continue;
            }
            result.addAll(capturedView.getMaskedLocationsOnScreen());
        }
        return result;
    }

    public synchronized ArrayList<Rect> getVisibleMaskRects() {
        final ArrayList<Rect> result = new ArrayList<>();
        for (final Map.Entry<View, ViewModel> entry : new HashMap<>(maskedViews).entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            final ViewModel model = entry.getValue();
            if (model == null) {
                continue;
            }
            // A model must be VISIBLE, shown and attached. A view that is scrolled off or detached
            // therefore contributes no rect even though it stays in the map.
            if (model.getVisibility() == Visibility.VISIBLE && model.isShown() && model.isAttachedToWindow()) {
                result.add(model.getOriginalRect());
            }
        }
        return result;
    }

    public synchronized ArrayList<Rect> getWebViewMaskLocations() {
        final ArrayList<Rect> result = new ArrayList<>();
        for (final Map.Entry<WebView, WebViewModel> entry : new HashMap<>(webViews).entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            final WebViewModel model = entry.getValue();
            if (model == null || !model.isShown() || !model.isAttachedToWindow()) {
                continue;
            }
            result.addAll(model.getMaskedLocationsOnScreen());
        }
        return result;
    }

    // Walks snapshots of the tracked keys; nothing is removed here.
    public synchronized void pruneDeadViews() {
        for (final View view : new ArrayList<>(maskedViews.keySet())) {
        }
        for (final WebView view : new ArrayList<>(webViews.keySet())) {
        }
        for (final View view : new ArrayList<>(capturedViews.keySet())) {
        }
    }

    /**
     * Any non-zero message resets all web monitors. Returning true marks every message as handled.
     */
    public boolean handleScrollMessage(@NonNull Message message) {
        if (message.what != 0) {
            resetWebMonitors();
        }
        return true;
    }

    @NonNull
    private static <T> ArrayList<T> ofType(@NonNull ArrayList<DisplayNode> all, @NonNull Class<T> targetType) {
        final ArrayList<T> filtered = new ArrayList<>();
        for (final DisplayNode model : all) {
            if (targetType.isInstance(model)) {
                final T instance = (T) model;
                filtered.add(instance);
            }
        }
        return filtered;
    }
}
