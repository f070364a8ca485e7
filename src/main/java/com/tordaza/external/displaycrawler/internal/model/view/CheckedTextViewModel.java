/*
 * Adds the checked state of a CheckedTextView to the text-view model, exposed to Gson as isChecked
 * and read back through isChecked(). The parent's data is applied before the state is read.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;
import android.widget.CheckedTextView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;

public class CheckedTextViewModel extends TextViewModel {

    public CheckedTextViewModel() { }

    @SerializedName(Metadata.IS_CHECKED)
    @Expose
    boolean mIsChecked;

    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);

        // A plain TextView or any other view leaves mIsChecked unchanged, which is false on a new
        // model.
        if (view instanceof CheckedTextView) {
            CheckedTextView checkTextView = (CheckedTextView) view;
            mIsChecked = checkTextView.isChecked();
        }
    }

    public interface Metadata {
        String IS_CHECKED = "isChecked";
    }
}
