package com.tordaza.external.displaycrawler.internal.model.view;

/**
 * Model for any Compose host view. The class is looked up by name, so the SDK loads without
 * Compose.
 */
public class AbstractComposeViewModel extends ViewGroupModel {

    public static Class<?> sViewClass;

    static {
        // If Compose is absent, the lookup fails silently and sViewClass stays null.
        try {
            sViewClass = Class.forName("androidx.compose.ui.platform.AbstractComposeView");
        } catch (Exception ignored) { }
    }
}
