package com.tordaza.external.displaycrawler.internal.model.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.R;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.DisplayNode;
import com.tordaza.external.displaycrawler.internal.model.Visibility;

import java.lang.ref.WeakReference;

/**
 * Model of a single view. The rect, size and window dimming are stored when the model is filled;
 * visibility, shown and attached state are read from the view on each call. The view is held
 * weakly, so a model never keeps a view alive.
 */
public class ViewModel extends DisplayNode {
    public interface Metadata {
        String CLASS_NAME = "class_name";
        String VISIBILITY = "visibility";
        String RECT = "rect";
        String IS_SECURED = "is_secured";
    }

    WeakReference<View> mView = new WeakReference<>(null);

    @SerializedName(Metadata.CLASS_NAME) @Expose
    String mClassName;

    @SerializedName(Metadata.VISIBILITY) @Expose
    Visibility mVisibility;

    @SerializedName(Metadata.RECT) @Expose
    Rect mOriginalRect = new Rect();

    float mWidth;
    float mHeight;
    boolean mIsDimWindow;
    float mDimAmount;

    /**
     * Set for editable text and for views tagged with R.string.devrev_mask.
     */
    @SerializedName(Metadata.IS_SECURED) @Expose
    boolean mIsSecured;

    /**
     * Set for password fields, whatever the tags say, until the view is tagged as unmasked.
     */
    boolean mIsAutoSecured;

    public View getView() {
        return mView.get();
    }

    /**
     * The view's rect on screen when the model was filled, e.g. (0, 210, 1080, 360) for a
     * 1080x150 view at (0, 210). It does not follow later moves.
     */
    public Rect getOriginalRect() {
        return mOriginalRect;
    }

    public boolean isShown() {
        View view = getView();
        return view != null && view.isShown();
    }

    public boolean isAttachedToWindow() {
        View view = getView();
        return view != null && view.isAttachedToWindow();
    }

    /**
     * The view's current visibility; a collected view counts as GONE.
     */
    public Visibility getVisibility() {
        View view = getView();
        return view == null ? Visibility.GONE : Visibility.of(view.getVisibility());
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * True for a window root whose params ask to dim what lies behind it, as dialogs do.
     */
    public boolean isDimWindow() {
        return mIsDimWindow;
    }

    public float getDimAmount() {
        return mDimAmount;
    }

    public boolean hasChildren() {
        return false;
    }

    public boolean isSecured() {
        return mIsSecured || mIsAutoSecured;
    }

    /**
     * Folds the SecureViewBucket tags into the secured flags and says whether the view is blacked
     * out whole. The mask tag secures any view; the unmask tag clears both flags, so it also
     * reveals a text field that would be masked on its own.
     */
    public boolean shouldMask() {
        View view = getView();
        if (view != null) {
            if (view.getTag(R.string.devrev_mask) != null) {
                mIsSecured = true;
            }
            if (view.getTag(R.string.devrev_unmask) != null) {
                mIsSecured = false;
                mIsAutoSecured = false;
            }
        }
        return mIsSecured || mIsAutoSecured;
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        mView = new WeakReference<>(view);
        mClassName = view.getClass().getName();
        mVisibility = Visibility.of(view.getVisibility());
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        mOriginalRect = new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
        mWidth = view.getWidth();
        mHeight = view.getHeight();
        // Only window roots carry WindowManager params; other views keep no dimming.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) layoutParams;
            mIsDimWindow = (windowLayoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
            mDimAmount = windowLayoutParams.dimAmount;
        }
        shouldMask();
    }
}
