/*
 * Models a ToggleButton; its applyDataFromView adds nothing and passes the view straight to
 * CompoundButtonModel.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;

import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;

public class ToggleButtonModel extends CompoundButtonModel {
    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
    }
}
