package com.tordaza.external.displaycrawler.internal.model;

import android.view.View;

import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;

/**
 * One node of a display tree: the model of a single view, filled from that view.
 */
public abstract class DisplayNode implements ViewElement {

    /**
     * Reads the view's state into this node. Group nodes use the registry to build a node for
     * each child.
     */
    public abstract void applyDataFromView(ConverterRegistry converterRegistry, View view);
}
