package com.tordaza.external.displaycrawler.internal.spy;

import android.view.View;

import java.util.ArrayList;

/**
 * WindowManagerSpy installs this in place of mViews, so the framework's own adds and removes pass
 * through here.
 */
public final class ViewList extends ArrayList<View> {

    public boolean add(View view) {
        return super.add(view);
    }

    @Override
    public View remove(int index) {
        return super.remove(index);
    }
}
