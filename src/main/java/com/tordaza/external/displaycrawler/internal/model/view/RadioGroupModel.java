/*
 * Adds the id of the checked radio button to the group model, serialized under checked_item_id.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;
import android.widget.RadioGroup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;

public class RadioGroupModel extends ViewGroupModel {
    public interface Metadata {
        @SuppressWarnings("unused")
        String CHECKED_ITEM_ID = "checked_item_id";
    }

    @SerializedName(Metadata.CHECKED_ITEM_ID) @Expose
    int mCheckedItemId;

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
        if (view instanceof RadioGroup) {
            // getCheckedRadioButtonId gives -1 when nothing is checked, and -1 is stored as it is;
            // for other views the field keeps its value, which is 0 on a new model.
            mCheckedItemId = ((RadioGroup) view).getCheckedRadioButtonId();
        }
    }
}
