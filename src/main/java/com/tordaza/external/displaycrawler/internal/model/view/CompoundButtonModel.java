package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;
import android.widget.CompoundButton;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;

/**
 * Text view model that also records whether a check box, radio button or switch is checked.
 */
public class CompoundButtonModel extends TextViewModel {
    public interface Metadata {
        String IS_CHECKED = "is_checked";
    }

    @SerializedName(Metadata.IS_CHECKED) @Expose
    boolean mIsChecked;

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
        // Views that are not a CompoundButton keep mIsChecked at false.
        if (view instanceof CompoundButton) {
            mIsChecked = ((CompoundButton) view).isChecked();
        }
    }
}
