/*
 * Models the older Flutter view as a surface view, adding no data beyond what the surface-view
 * model records.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;

import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;

public class FlutterOLDViewModel extends SurfaceViewModel {

    public static Class<?> sViewClass;

    static {
        try {
            // When this Flutter class is absent, sViewClass stays null.
            sViewClass = Class.forName("io.flutter.view.FlutterView");
        } catch (Exception ignored) { }
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
    }
}
