package com.tordaza.external.displaycrawler.internal.model.view;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.capture.CapturedView;
import com.tordaza.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;

public class WebViewModel extends ViewModel implements CapturedView {
    private static final String TAG = "WebViewModel";

    private static final Gson sCoder = new GsonBuilder().setLenient().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Locations inside the WebView that must be masked, in web content coordinates
     * (not Android pixel coordinates).
     */
    Set<Rect> mLocationsToMask;

    /**
     * Width of the web content as reported by the page's script; 0 when unknown.
     */
    double mContentWidth;

    /**
     * Minimum interval between two accepted monitor updates.
     * */
    private static final long MASK_UPDATE_DEBOUNCE_MS = 100L;
    // Time of the last accepted update, in milliseconds.
    private long mLastMaskUpdateTime = 0L;


    boolean mIsZooming;
    boolean mIsScrolling;

    /**
     * Used as an internal scratchpad.
     * */
    private final int[] mScreenOffset = new int[2];

    @NonNull
    private Set<Rect> getWebLocations() {
        return Collections.unmodifiableSet(mLocationsToMask);
    }

    @NonNull
    private Set<Rect> securedLocation() {
        Set<Rect> result = new ArraySet<>();
        result.add(getOriginalRect());
        return result;
    }

    @NonNull
    private Set<Rect> screenLocations(@NonNull View view, @NonNull Set<Rect> webContentLocations) {

        Set<Rect> locationsOnScreen = new ArraySet<>();

        view.getLocationOnScreen(mScreenOffset);

        for (Rect rectInWebFrame : webContentLocations) {
            locationsOnScreen.add(new Rect(mScreenOffset[0] + rectInWebFrame.left,
                    mScreenOffset[1] + rectInWebFrame.top,
                    mScreenOffset[0] + rectInWebFrame.right,
                    mScreenOffset[1] + rectInWebFrame.bottom));
        }
        return locationsOnScreen;
    }

    /**
     * Returns the content width reported by the page, or the view's width if none is known.
     *
     * @return The content width.
     */
    private double getContentWidth() {

        double result = mContentWidth;
        if (result <= 0) {
            View maybeView = getView();
            if (null != maybeView) {
                result = maybeView.getWidth();
            }
        }
        return result;
    }

    private Rect convertRectToAndroidCoordinateSpace(
            View view, double contentWidth, Rect rectInDip) {

        // Calculate the current scaling of the web content, then multiply the
        // webpage-rect coordinates by it to convert to Android's pixel coordinate space.
        double currentScale = view.getWidth() / contentWidth;
        return new Rect(
                (int) (currentScale * rectInDip.left),
                (int) (currentScale * rectInDip.top),
                (int) (currentScale * rectInDip.right),
                (int) (currentScale * rectInDip.bottom));
    }

    /**
     * Converts the locations to be masked from web content coordinates into the
     * WebView's pixel coordinate space.
     *
     * @return A Set of Rects in the WebView's pixel coordinates.
     */
    private Set<Rect> getWebContentLocations() {

        View viewForWidth = getView();
        double contentWidth = getContentWidth();

        Set<Rect> locationsInView = new ArraySet<>();
        if (null != viewForWidth) {
            for (Rect rectInWebFrame : getWebLocations()) {
                locationsInView.add(convertRectToAndroidCoordinateSpace(
                        viewForWidth, contentWidth, rectInWebFrame));
            }
        }
        return locationsInView;
    }

    public WebView getWebView() {
        return (WebView) getView();
    }

    @Override
    public Set<Rect> getMaskedLocationsOnScreen() {

        Set<Rect> result;
        View view = getView();
        if (null == view) {
            result = new ArraySet<>();
        } else if (isSecured()) {
            result = securedLocation();
        } else {
            result = screenLocations(view, getWebContentLocations());
        }
        return result;
    }


    public boolean isScrolling() {
        return mIsScrolling;
    }

    public boolean isZooming() {
        return mIsZooming;
    }

    public synchronized void resetMonitor() {
        mIsZooming = false;
        mIsScrolling = false;
        mContentWidth = 0.0f;
    }

    public synchronized void updateWebDisplayMonitor(String jsonRepresentationOfData) {

        long now = System.currentTimeMillis();
        if (now - mLastMaskUpdateTime < MASK_UPDATE_DEBOUNCE_MS) {
            return; // updates arriving too quickly are dropped.
        }
        mLastMaskUpdateTime = now;

        if (null == jsonRepresentationOfData
                || jsonRepresentationOfData.isEmpty()
                || jsonRepresentationOfData.equalsIgnoreCase("null")) {
            mContentWidth = 0.0f;
            return;
        }

        // Strip out the escaping and the surrounding quotes.
        String jsonCopyOfInput = jsonRepresentationOfData.replace("\\", "");
        jsonCopyOfInput = jsonCopyOfInput.substring(1, jsonCopyOfInput.length() - 1);

        try {
            JSMonitorData monitorData = sCoder.fromJson(jsonCopyOfInput, JSMonitorData.class);

            // SCALING AND SCROLLING:
            mIsZooming = monitorData.mIsZooming;
            mIsScrolling = monitorData.mIsScrolling;
            mContentWidth = monitorData.mWindowWidth;

            // Update current Rect Set
            mLocationsToMask.clear();
            for (JSRect jsRect : monitorData.mLocationsToMask) {
                mLocationsToMask.add(jsRect.toRect());
            }

        } catch (JsonSyntaxException | NullPointerException error) {
            SdkLogger.logger.log(Level.INFO, "WVVM: gVB: PxC " + error.getMessage());
        }
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
        resetMonitor();

        if (null == mLocationsToMask) {
            mLocationsToMask = new ArraySet<>();
        }
    }

    /**
     * WebViews are treated as secured as a whole until the page reports a content width,
     * and while the page is zooming or scrolling.
     *
     * @return True if the content of the view must be secured.
     */
    @Override
    public boolean isSecured() {
        if (0.0 >= mContentWidth) {
            return true; //safety mechanism for if our JS fails to execute.
        }

        if (isZooming() || isScrolling()) {
            return true; //choose a safe default state while the content is moving.
        }

        return super.isSecured();
    }

    @Override
    public MaskLocationProvider platformPlugin() {
        return null;
    }

    //--- JSON containers for the data reported by the page's script. Only @Expose fields
    //are read, because of excludeFieldsWithoutExposeAnnotation().

    public static class JSMonitorData {

        @SerializedName("locationsToMask")
        @Expose
        ArrayList<JSRect> mLocationsToMask;

        @SerializedName("isZooming")
        @Expose
        boolean mIsZooming;

        @SerializedName("IsScrolling")
        @Expose
        boolean mIsScrolling;

        @SerializedName("windowWidth")
        @Expose
        double mWindowWidth;

        private JSMonitorData() {}
    }

    public static class JSRect {

        @SerializedName("origin")
        @Expose
        public JSPoint mOrigin;

        @SerializedName("size")
        @Expose
        public JSSize mSize;

        private JSRect() {}

        public Rect toRect() {
            return new Rect(
                    (int) mOrigin.mValueX,
                    (int) mOrigin.mValueY,
                    (int) (mOrigin.mValueX + mSize.mWidth),
                    (int) (mOrigin.mValueY + mSize.mHeight));
        }
    }

    public static class JSPoint {

        @SerializedName("x")
        @Expose
        double mValueX;

        @SerializedName("y")
        @Expose
        double mValueY;

        private JSPoint() {}
    }

    public static class JSSize {

        @SerializedName("width")
        @Expose
        double mWidth;

        @SerializedName("height")
        @Expose
        double mHeight;

        private JSSize() {}
    }
}
