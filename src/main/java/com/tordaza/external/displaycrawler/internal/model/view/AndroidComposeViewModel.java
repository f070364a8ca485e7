/*
 * Models the Compose host view as a view group that also serves as a captured view. Its mask
 * locations come from the recording service's shared provider, and applyDataFromView adds nothing
 * beyond the view-group data. sViewClass holds the Compose class only when it can be loaded at
 * runtime.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;

import androidx.annotation.Nullable;

import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.capture.CapturedView;
import com.tordaza.services.recording.RecordingService;

public class AndroidComposeViewModel extends ViewGroupModel implements CapturedView {
    public static Class<?> sViewClass;

    static {
        try {
            // If Compose is not on the classpath, the exception is swallowed and sViewClass stays
            // null.
            sViewClass = Class.forName("androidx.compose.ui.platform.AndroidComposeView");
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
