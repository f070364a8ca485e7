/*
 * Periodic capture job: each run sends its run count as a timestamp, crawls the windows the
 * window-manager spy has seen into a display model, updates the privacy mask trackers and builds a
 * FrameSpec for the running activity. It then may start a new screen for a named dialog, wraps the
 * dialog window's touchable views so single taps are logged, and hands the frame to the subclass's
 * captureFrame unless touchListenersAttached is set. A one-permit semaphore keeps runs from
 * overlapping, and captureCount rises after every run, failed or not, and scales each frame's
 * stamp. The constructor reads text and color settings and creates the shared DisplayCrawler once.
 */
package com.tordaza.services.recording;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tordaza.TordaZa;
import com.tordaza.external.displaycrawler.DisplayCrawler;
import com.tordaza.external.displaycrawler.DisplayCrawlerSettings;
import com.tordaza.external.displaycrawler.DisplayCrawlerSettingsWrapper;
import com.tordaza.external.displaycrawler.internal.DisplayCrawlerImpl;
import com.tordaza.external.displaycrawler.internal.SpyRegistry;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.converters.ViewConverter;
import com.tordaza.external.displaycrawler.internal.model.DisplayNode;
import com.tordaza.external.displaycrawler.internal.provider.CrawlerProvider;
import com.tordaza.external.displaycrawler.internal.spy.WindowManagerSpy;
import com.tordaza.external.displaycrawler.internal.model.view.ViewGroupModel;
import com.tordaza.external.displaycrawler.model.ViewListModel;
import com.tordaza.interfaces.recording.RecordingOptions;
import com.tordaza.logging.LoggerManager;
import com.tordaza.models.recording.ScreenState;
import com.tordaza.models.recording.UEWindowCallback;
import com.tordaza.models.recording.enums.EventType;
import com.tordaza.networkmodels.tasklist.AppConfig;
import com.tordaza.services.privacy.MaskTracker;
import com.tordaza.services.privacy.PrivacyMaskCoordinator;
import com.tordaza.services.screenshot.CaptureTarget;
import com.tordaza.services.screenshot.ScreenshotRenderer;
import com.tordaza.services.specification.FrameSpec;
import com.tordaza.services.specification.SpecificationBuilder;
import com.tordaza.utilities.ActivityUtils;
import com.tordaza.utilities.LoggingUtils;
import com.tordaza.utilities.SdkHelper;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SessionUtils;
import com.tordaza.utilities.SettingsUtils;
import com.tordaza.utilities.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

public abstract class CaptureScreenshotBaseTask extends TimerTask {
    public final Messenger imageMessenger;
    /**
     * One permit, so a run that starts while another is still working waits in acquire until the
     * other releases in its finally block.
     */
    public final Semaphore captureSemaphore;
    public final SpecificationBuilder specificationBuilder;
    public final ScreenshotRenderer renderer;
    public final Messenger timestampMessenger;
    public final boolean textCaptureEnabled;
    public final int colorMode;
    /**
     * Counts runs, including ones that returned early or failed; 0 marks the first run, and the
     * count drives the error-log limit and the frame stamp.
     */
    public int captureCount;
    public boolean touchListenersAttached;
    /**
     * Holds the subclass's copy of the last frame it sent, compared against each new frame so
     * identical ones are skipped.
     */
    public Bitmap lastBitmap;

    public CaptureScreenshotBaseTask(Messenger timestampMessenger, Messenger imageMessenger) {

        this.timestampMessenger = timestampMessenger;
        this.imageMessenger = imageMessenger;
        this.captureSemaphore = new Semaphore(1);
        this.captureCount = 0;
        Context context = SdkHelper.getContext();
        AppConfig appConfig = com.tordaza.utilities.SettingsUtils.getAppConfig(context);
        // True only when the app config exists, has valid Android settings and enables auto-read
        // events; otherwise tapped views' text is not collected.
        textCaptureEnabled = appConfig != null && appConfig.isValidAndroidSettingsPresent()
                && appConfig.getPlugSettings().getObservability().getAndroidConfig().isAutoReadEvent();
        // Without a context the mode is 0; otherwise it is the stored "videoColor" preference,
        // defaulting to 1. Mode 2 later passes true as the flag argument of the spec builder.
        colorMode = context == null ? 0 : SettingsUtils.getPreferences(context).getInt("videoColor", 1);
        specificationBuilder = new SpecificationBuilder(new PrivacyMaskCoordinator(this));
        renderer = new ScreenshotRenderer(this);
        //We cannot use the context which has been provided
        //the reason: this context may be activity context and this will prevent of memory trim
        //for that reason code below convert this context to application context
        DisplayCrawlerSettings settings = new DisplayCrawlerSettings();
        DisplayCrawlerSettingsWrapper settingsWrapper = new DisplayCrawlerSettingsWrapper(settings);
        // The crawler is static and shared: it is created only on the first construction that has
        // a context, and the early return skips only that step, since every field is already set.
        // Without a crawler, buildSpecification works on an empty view model.
        if (context != null) {
            if (DisplayCrawler.instance != null) return;
            DisplayCrawler.instance = new DisplayCrawlerImpl(
                    context.getApplicationContext(), settingsWrapper);
        }
    }

    @Override
    public final void run() {
        try {
            captureSemaphore.acquire();
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            // Sent before the activity check, so every run, even one that finds no activity,
            // reports its count to the timestamp receiver.
            updateTimestamp(captureCount);

            Activity runningActivity = ActivityUtils.getRunningActivity();
            if (runningActivity == null) {
                return;
            }

            String activityUrl = runningActivity.getClass().getSimpleName();
            if (captureCount == 0) {
                LoggerManager.getInstance().i(LoggingUtils.UE_LOG_TAG,
                        LoggingUtils.getInstance().createMessage("CaptureScreenshotBaseTask", "First screenshot captured - recording active"));
            }
            // While a screen transition is in progress the run captures nothing but still counts.
            if (!TordaZa.isInScreenTransitioning()) {
                FrameSpec frameSpec = buildSpecification(runningActivity, activityUrl);
                reportDialogScreen(frameSpec, activityUrl);
                attachTouchListeners(frameSpec);
                if (!touchListenersAttached) {
                    captureFrame(frameSpec, runningActivity);
                }
            }

        } catch (Exception | Error e) {
            // Both exceptions and errors are swallowed; they are logged only while captureCount is
            // 0 to 3, so at most the first four failing runs leave a log line.
            if (captureCount <= 3) {
                LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG,
                        LoggingUtils.getInstance().createMessage("CaptureScreenshotBaseTask", "Screenshot capture error: " + e.getMessage()));
            }
        } finally {
            captureCount++;
            captureSemaphore.release();
        }
    }

    public abstract void captureFrame(FrameSpec frameSpec, Activity runningActivity);

    @Override
    public final boolean cancel() {
        // The renderer is disposed whether or not this task was still scheduled; the caller still
        // gets TimerTask's result.
        boolean cancelReturnValue = super.cancel();
        renderer.dispose();
        return cancelReturnValue;
    }

    public final boolean isRecordingActive() {
        // True when the main gate's state is nonzero; the subclass's captureFrame renders only
        // when this is false.
        return UEWindowCallback.mainGate.state != 0;
    }

    public final void updateTimestamp(int recordCount) {
        try {
            Messenger messenger = this.timestampMessenger;

            if (messenger != null) {
                // With a null messenger no timestamp is sent; arg1 carries the run count.
                Message msg = Message.obtain();
                // message id for the timestamp of a screenshot image
                msg.what = 234119;
                msg.arg1 = recordCount;
                messenger.send(msg);
            }

        } catch (RemoteException e) {
            LoggerManager.getInstance().e(LoggingUtils.UE_LOG_TAG,
                    LoggingUtils.getInstance().createMessage(this.getClass().getSimpleName(),
                            "CaptureScreenshotBaseTask - updateTimestampForImageID() - RemoteException: " + e.getMessage()));
            SdkLogger.logger.log(Level.SEVERE, "Error CST - updateTime(): " + e.getMessage());
            e.printStackTrace();
        }
    }

    public final FrameSpec buildSpecification(Activity activity, String activityUrl) {

        ViewListModel snapshot = new ViewListModel();
        DisplayCrawlerImpl crawler = DisplayCrawler.instance;
        if (null != crawler) {
            // The window manager and provider are created lazily, on the first spec built with
            // this crawler.
            if (crawler.provider == null) {
                if (crawler.windowManager == null) {
                    crawler.windowManager = (WindowManager) crawler.context.getSystemService(Context.WINDOW_SERVICE);
                }
                crawler.provider = new CrawlerProvider();
            }
            crawler.provider.getClass();
            WindowManagerSpy windowManagerSpy = SpyRegistry.windowManagerSpy;
            windowManagerSpy.getClass();
            // Copied into a new list so the loop doesn't depend on later changes to the spy's
            // list.
            ArrayList<View> views = new ArrayList<>(windowManagerSpy.views);
            ViewListModel crawledViews = new ViewListModel();
            if (crawler.converterRegistry == null) {
                crawler.converterRegistry = new ConverterRegistry();
            }
            ConverterRegistry converterRegistry = crawler.converterRegistry;
            for (View view : views) {
                Class<?> clazz = view.getClass();
                ViewConverter<View, DisplayNode> converter;
                // walk up the class hierarchy until a registered converter is found
                do {
                    converter = (ViewConverter<View, DisplayNode>) converterRegistry.converters.get(clazz);
                    if (converter == null) {
                        clazz = clazz.getSuperclass();
                        if (clazz == null) {
                            throw new IllegalArgumentException("Shouldn't happen");
                        }
                    }
                } while (converter == null);
                DisplayNode node = converter.getModel();
                node.applyDataFromView(converterRegistry, view);
                crawledViews.addView(node);
            }
            snapshot = crawledViews;
        }

        isRecordingActive();
        PrivacyMaskCoordinator maskCoordinator = specificationBuilder.maskCoordinator;
        // Tracked masks belong to one activity: when the class name differs from the last one,
        // ignoring case, both trackers are cleared under the coordinator's lock before the new
        // name is stored.
        if (!maskCoordinator.currentUrl.equalsIgnoreCase(activityUrl)) {
            synchronized (maskCoordinator) {
                maskCoordinator.primaryTracker.clearTracked();
                maskCoordinator.secondaryTracker.clearTracked();
            }
        }
        maskCoordinator.currentUrl = activityUrl;
        ArrayList<ViewGroupModel> windows = snapshot.getViewGroups();
        // Activity windows go to the primary tracker and dialog windows to the secondary; any
        // other window is processed with a null tracker.
        for (ViewGroupModel viewGroup : windows) {
            MaskTracker tracker = null;
            if (viewGroup.isActivityDisplay()) {
                tracker = maskCoordinator.primaryTracker;
            } else if (viewGroup.isDialogDisplay()) {
                tracker = maskCoordinator.secondaryTracker;
            }
            maskCoordinator.processDisplayTree(tracker, viewGroup);
        }
        AppConfig appConfig = com.tordaza.utilities.SettingsUtils.getAppConfig(SdkHelper.getContext());
        // Integer division by 200: an interval of 1000 gives 5, so the fourth run (captureCount 3)
        // gets stamp 15; an interval under 200 gives 0 for every frame.
        int timeInterval = SessionUtils.getScreenshotTimeInterval(SdkHelper.getContext(), appConfig) / 200;
        int stamp = captureCount * timeInterval;

        return specificationBuilder.buildSpecification(activity, stamp, colorMode == 2, snapshot);
    }

    /**
     * Starts a new screen when this frame's label differs from the current screen name, ignoring
     * case, and the platform type is "Native". A named dialog window turns the label into, for
     * example, "Dialog: MainActivity: Settings"; otherwise the activity's simple class name is
     * used. The consent activity never triggers a screen.
     */
    public static void reportDialogScreen(FrameSpec spec, String actName) {
        if (actName.equalsIgnoreCase("UEConsentActivity")) return;

        // A null current name counts as empty, so any non-empty label differs from it.
        String lastLabel = ScreenState.currentScreenName == null ? "" : ScreenState.currentScreenName;
        String currentName = "";
        if (!spec.captureInfo.dialogWindow.getName().isEmpty()) {
            currentName = "Dialog" + ": " + actName + ": " + spec.captureInfo.dialogWindow.getName();
        }
        if (!currentName.isEmpty()) {
            actName = currentName;
        }
        String recordingMode = SettingsUtils.getPlatformType(SdkHelper.getContext());
        if (!actName.equalsIgnoreCase(lastLabel) && Objects.equals(recordingMode, "Native")) {
            TordaZa.startScreen(actName);
        }
    }

    public final void attachTouchListeners(FrameSpec spec) {
        CaptureTarget dialogWindow = spec.captureInfo.dialogWindow;
        // An inverted or empty rectangle, such as a zero-width dialog window, leaves all touch
        // handling unchanged.
        boolean properWidth = dialogWindow.getBounds().left <= dialogWindow.getBounds().right;
        boolean properHeight = dialogWindow.getBounds().top <= dialogWindow.getBounds().bottom;
        boolean positiveSize = !dialogWindow.getBounds().isEmpty();
        if (!properWidth || !properHeight || !positiveSize) {
            return;
        }

        View target = dialogWindow.getView();
        // Views that are hidden or detached from a window are skipped as well.
        if (!target.isShown()) {
            return;
        }
        if (!target.isAttachedToWindow()) {
            return;
        }
        ArrayList<View> all = target.getTouchables();
        for (View current : all) {
            // The app's own listener keeps getting every event; a view already listened to is left.
            View.OnTouchListener own = touchListenerOf(current);
            // Skipping views already wrapped keeps repeated runs from nesting one wrapper inside
            // another.
            if (own instanceof TapListener) continue;
            // The non-short-circuit | runs both listeners on every event; because onTouch always
            // returns false, the result is true only when the app's own listener consumed the
            // event.
            current.setOnTouchListener((TapListener) (v, event) -> onTouch(v, event) | (own != null && own.onTouch(v, event)));
        }
    }

    /** Marks the listener that attachTouchListeners sets. */
    private interface TapListener extends View.OnTouchListener {
    }

    /**
     * The touch listener set on the view, read from its listener info; null when there is none or
     * it can't be read.
     */
    private static View.OnTouchListener touchListenerOf(View view) {
        // Both fields are private to the framework and looked up by name, so a platform whose View
        // lacks them lands in the catch.
        try {
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            if (info == null) return null;
            Field listenerField = info.getClass().getDeclaredField("mOnTouchListener");
            listenerField.setAccessible(true);
            return (View.OnTouchListener) listenerField.get(info);
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean onTouch(View v, MotionEvent event) {

        // Only the final lift of a gesture is logged, as a single tap; down and move events pass
        // through untouched.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            String label = textCaptureEnabled ? ViewUtils.getViewText(v) : "";
            // Longer text is cut: a 120-character label becomes its first 90 characters plus
            // "...", 93 in all.
            if (label.length() > 90) label = label.substring(0, 90) + "...";
            // The new event keeps the original times but uses raw screen coordinates and a meta
            // state of 0.
            MotionEvent fixedEvent = MotionEvent.obtain(
                    event.getDownTime(),
                    event.getEventTime(),
                    MotionEvent.ACTION_UP,
                    event.getRawX(),
                    event.getRawY(),
                    0
            );
            String currentScreen = ScreenState.currentScreenName == null ? "" : ScreenState.currentScreenName;
            RecordingOptions options = new RecordingOptions(label);
            RecordingService.getInstance().logTouchEvent(EventType.SINGLE_TAP, currentScreen, fixedEvent, options);
        }
        // Never consumes the event, so the view's normal handling continues.
        return false;
    }
}
