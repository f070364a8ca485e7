package com.tordaza.external.displaycrawler.internal.spy;

import android.view.View;

import java.util.ArrayList;

/**
 * Receives the current mViews list; whatever list is returned is written back as the new mViews.
 */
public interface ViewListTransform {
    ArrayList<View> transform(ArrayList<View> views);
}
