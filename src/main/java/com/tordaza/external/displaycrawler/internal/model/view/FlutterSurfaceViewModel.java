/*
 * Models Flutter's surface view as a surface view that also serves as a captured view. sViewClass
 * is set only when that Flutter class loads at runtime.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;

import com.tordaza.bridge.model.MaskLocationProvider;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.capture.CapturedView;

public class FlutterSurfaceViewModel extends SurfaceViewModel implements CapturedView {

    public static Class<?> sViewClass;

    static {
        try {
            sViewClass = Class.forName("io.flutter.embedding.android.FlutterSurfaceView");
        } catch (Exception ignored) { }
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
    }

    @Override
    public MaskLocationProvider platformPlugin() {
        // Returns null, so this view supplies no mask location provider, unlike the Compose
        // models.
        return null;
    }
}
