/*
 * Extends the adapter-view model by also recording which child an AdapterViewAnimator is showing,
 * serialized by Gson under the displayed_child key. applyDataFromView fills the inherited fields
 * first, then reads the index.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;
import android.widget.AdapterViewAnimator;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;

public class AdapterViewAnimatorModel extends AdapterViewModel {

    public AdapterViewAnimatorModel() {
    }

    @SerializedName(Metadata.DISPLAYED_CHILD)
    @Expose
    int mDisplayedChild;

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
        // The guarded cast means a view of any other type leaves mDisplayedChild unchanged, which
        // is 0 on a new model.
        if (view instanceof AdapterViewAnimator) {
            mDisplayedChild = ((AdapterViewAnimator) view).getDisplayedChild();
        }
    }

    public interface Metadata {
        String DISPLAYED_CHILD = "displayed_child";
    }
}
