package com.tordaza.external.displaycrawler.internal.converters;

import android.view.View;

import com.tordaza.external.displaycrawler.internal.model.DisplayNode;

import java.util.function.Supplier;

/**
 * Makes the model for one view class. The model is empty until applyDataFromView fills it from a
 * view.
 */
public final class ViewConverter<V extends View, M extends DisplayNode> {
    public final Supplier<M> factory;

    public ViewConverter(Supplier<M> factory) {
        this.factory = factory;
    }

    /**
     * Returns a new model on each call, so no state is shared between two crawls.
     */
    public M getModel() {
        return factory.get();
    }
}
