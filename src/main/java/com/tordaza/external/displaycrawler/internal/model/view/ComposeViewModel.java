/*
 * Models the Compose view as an abstract-Compose-view model that also serves as a captured view.
 * Masking comes from the recording service's shared provider, and applyDataFromView only defers to
 * the parent. sViewClass is set only when the Compose class loads at runtime.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;

import androidx.annotation.Nullable;

import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.capture.CapturedView;
import com.tordaza.services.recording.RecordingService;

public class ComposeViewModel extends AbstractComposeViewModel implements CapturedView {

    public static Class<?> sViewClass;

    static {
        try {
            // A missing Compose library is swallowed here, so sViewClass stays null.
            sViewClass = Class.forName("androidx.compose.ui.platform.ComposeView");
        } catch (Exception ignored) { }
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
    }

    @Nullable
    @Override
    public MaskLocationProvider platformPlugin() {return RecordingService.getInstance().maskLocationProvider;}
}
