/*
 * Robolectric tests, drawing with native graphics, of which parts of a captured frame come out
 * black. Each test builds a vertical red layout in an activity, adds views 90 px tall, and calls
 * capture(). capture() runs a CaptureScreenshotTask once and waits until the render thread and
 * main looper have passed its frame to the handler set up in setUp. Pixels are then read at the
 * frame's third of the screen size. They are checked for black over masked views, password fields,
 * provider rects and unreported web pages, and for the background elsewhere.
 */
package com.tordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.InputType;
import android.util.ArraySet;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.bridge.model.SnapshotMask;
import com.tordaza.external.displaycrawler.DisplayCrawler;
import com.tordaza.external.displaycrawler.internal.SpyRegistry;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.converters.ViewConverter;
import com.tordaza.external.displaycrawler.internal.model.view.ComposeViewModel;
import com.tordaza.external.displaycrawler.internal.spy.WindowManagerSpy;
import com.tordaza.models.recording.UEWindowCallback;
import com.tordaza.services.recording.CaptureScreenshotTask;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.services.screenshot.ScreenshotData;
import com.tordaza.utilities.SecureViewBucket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Frames made by CaptureScreenshotTask are black over private views and show the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyMaskingTest {

    /** Stands in for a Compose host: the registry maps it to ComposeViewModel below. */
    public static final class HostView extends FrameLayout {
        public HostView(Activity activity) {
            super(activity);
        }
    }

    /**
     * Robolectric's WebView neither measures nor takes its frame; this one takes what it is given,
     * and its page has loaded.
     */
    public static final class SizedWebView extends WebView {
        public SizedWebView(Activity activity) {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the whole size the parent offers, so the view fills its 90 px row.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            setRight(right);
            setBottom(bottom);
            setLeft(left);
            setTop(top);
        }

        @Override
        public int getProgress() {
            return 100;
        }
    }

    /**
     * Red, so a black pixel can only come from a mask; the password field is given the same
     * colour.
     */
    private static final int BACKGROUND = Color.RED;

    private ActivityController<Activity> controller;
    private LinearLayout layout;
    private CaptureScreenshotTask task;
    /**
     * Frames the handler receives, in arrival order; capture() reads the newest.
     */
    private final List<ScreenshotData> frames = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        layout = new LinearLayout(controller.get());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(BACKGROUND);
        controller.get().setContentView(layout);
        // The window of this test's activity must be seen by the spy, and no gesture left over.
        SpyRegistry.windowManagerSpy = WindowManagerSpy.install();
        UEWindowCallback.mainGate.setGestureInProgress(false);
        Handler imageHandler = new Handler(Looper.getMainLooper(), message -> {
            // Only messages with this what value are collected, read from their "Key_Bundle"
            // parcelable; every message is reported as handled.
            if (message.what == 234567) {
                frames.add(message.getData().getParcelable("Key_Bundle"));
            }
            return true;
        });
        // The task posts its frames to the handler above through this Messenger.
        task = new CaptureScreenshotTask(null, new Messenger(imageHandler));
    }

    @After
    public void tearDown() {
        // Clears the provider so it does not reach the next test's frames.
        RecordingService.getInstance().maskLocationProvider = null;
        task.cancel();
        controller.pause().stop().destroy();
    }

    private <V extends View> V add(V view) {
        // Every added view is full width and 90 px tall, stacked under the earlier ones.
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 90));
        return view;
    }

    private TextView text(String text) {
        TextView view = new TextView(controller.get());
        view.setText(text);
        return add(view);
    }

    /** Runs the task once and waits for the render thread and main looper to finish the frame. */
    private Bitmap capture() throws InterruptedException {
        // Lets layout and pending work finish before the frame is taken.
        shadowOf(Looper.getMainLooper()).idle();
        int before = frames.size();
        task.run();
        // Three rounds of waiting for a marker posted behind the render thread's work and then
        // draining the main looper, so work passed back and forth between them finishes; each wait
        // fails after 5 s.
        for (int i = 0; i < 3; i++) {
            CountDownLatch rendered = new CountDownLatch(1);
            task.renderer.renderHandler.post(rendered::countDown);
            assertTrue(rendered.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when no frame arrived, as when a frame is dropped.
        return frames.size() > before ? frames.get(frames.size() - 1).bitmap : null;
    }

    /** The frame pixel at the centre of a screen rect, at the frame's third of the size. */
    private static int pixelAt(Bitmap frame, Rect screenRect) {
        // For a screen rect with centre (540, 135), this reads frame pixel (180, 45); integer
        // division rounds down.
        return frame.getPixel(screenRect.centerX() / 3, screenRect.centerY() / 3);
    }

    private static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Screen coordinates, the space the frame scales from.
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    @Test
    public void masksBucketViewsAndPasswordFieldsUntilUnmasked() throws InterruptedException {
        TextView masked = text("masked");
        EditText password = add(new EditText(controller.get()));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Red like the layout, so black here comes from the mask rather than from the field's own
        // background.
        password.setBackgroundColor(BACKGROUND);
        TextView plain = text("plain");
        SecureViewBucket.maskView(masked);

        Bitmap frame = capture();
        assertNotNull(frame);
        View decor = controller.get().getWindow().getDecorView();
        // The frame is a third of the window's width.
        assertEquals(decor.getWidth() / 3, frame.getWidth());
        assertEquals(Color.BLACK, pixelAt(frame, screenRect(masked)));
        assertEquals(Color.BLACK, pixelAt(frame, screenRect(password)));
        assertEquals(BACKGROUND, pixelAt(frame, screenRect(plain)));

        SecureViewBucket.unmaskView(masked);
        frame = capture();
        assertNotNull(frame);
        // Unmasking takes effect on the next frame.
        assertEquals(BACKGROUND, pixelAt(frame, screenRect(masked)));
        assertEquals(Color.BLACK, pixelAt(frame, screenRect(password)));
    }

    @Test
    public void providerLocationsAreBlackAndItsSkipDropsTheFrame() throws InterruptedException {
        HostView host = add(new HostView(controller.get()));
        ConverterRegistry registry = new ConverterRegistry();
        // A registry in which HostView converts to a ComposeViewModel, so the crawler treats it as
        // a Compose host.
        registry.converters.put(HostView.class, new ViewConverter<HostView, ComposeViewModel>(ComposeViewModel::new));
        DisplayCrawler.instance.converterRegistry = registry;
        // Lays out the host so its screen rect can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Rect hostRect = screenRect(host);
        // The provider's rects are relative to the host: its left half.
        ArraySet<Rect> locations = new ArraySet<>();
        locations.add(new Rect(0, 0, hostRect.width() / 2, hostRect.height()));
        RecordingService.getInstance().maskLocationProvider = new MaskLocationProvider() {
            @Override
            public SnapshotMask provideSnapshotMask() {
                // The false flag lets the frame through with these rects masked.
                return new SnapshotMask(locations, false);
            }
        };

        Bitmap frame = capture();
        assertNotNull(frame);
        Rect left = new Rect(hostRect.left, hostRect.top, hostRect.centerX(), hostRect.bottom);
        Rect right = new Rect(hostRect.centerX(), hostRect.top, hostRect.right, hostRect.bottom);
        assertEquals(Color.BLACK, pixelAt(frame, left));
        // The right half of the host shows the background, so only the given rect is masked.
        assertEquals(BACKGROUND, pixelAt(frame, right));

        RecordingService.getInstance().maskLocationProvider = new MaskLocationProvider() {
            @Override
            public SnapshotMask provideSnapshotMask() {
                // The same rects with the skip flag set: no frame is expected.
                return new SnapshotMask(locations, true);
            }
        };
        // A changed screen, so a frame could not pass for a repeat of the last one.
        text("changed");
        assertNull(capture());
    }

    @Test
    public void webViewIsMaskedWholeUntilItsPageReports() throws Exception {
        WebView webView = add(new SizedWebView(controller.get()));
        Bitmap frame = capture();
        Rect webRect = screenRect(webView);
        assertNotNull(frame);
        // A 6 px strip at the web view's right edge, whose centre lies in the part the page never
        // reports; before any report it must be black, so the whole view is covered.
        assertEquals(Color.BLACK, pixelAt(frame, new Rect(webRect.right - 6, webRect.top, webRect.right, webRect.bottom)));

        // The library evaluated the monitor script; it reports a password input over the left half
        // of the page.
        assertEquals("javascript:" + String.join("", Files.readAllLines(Paths.get("src/main/assets/devrev-monitor.min.js"))),
                shadowOf(webView).getLastEvaluatedJavascript());
        int half = webView.getWidth() / 2;
        // The report puts one rect at the page's origin, half the view wide and its full height.
        String report = "{\"locationsToMask\":[{\"origin\":{\"x\":0,\"y\":0},\"size\":{\"width\":" + half
                + ",\"height\":" + webView.getHeight() + "}}],\"isZooming\":false,\"IsScrolling\":false,\"windowWidth\":"
                + webView.getWidth() + "}";
        // The callback is given the report as a JSON string literal, quoted with its inner quotes
        // escaped, the form in which evaluateJavascript results arrive.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + report.replace("\"", "\\\"") + "\"");

        frame = capture();
        assertNotNull(frame);
        assertEquals(Color.BLACK, pixelAt(frame, new Rect(webRect.left, webRect.top, webRect.left + half, webRect.bottom)));
        // After the report only its rect stays black, and the right edge is no longer covered.
        assertNotEquals(Color.BLACK, pixelAt(frame, new Rect(webRect.right - 6, webRect.top, webRect.right, webRect.bottom)));
    }
}
