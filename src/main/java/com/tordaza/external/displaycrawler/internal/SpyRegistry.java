package com.tordaza.external.displaycrawler.internal;

import com.tordaza.external.displaycrawler.internal.spy.WindowManagerSpy;

/**
 * Holds the spy whose list mirrors every window root view the framework tracks.
 */
public final class SpyRegistry {

    /**
     * Installed when this class is first used, so windows attached before that are listed too.
     * A later install replaces it; the old spy's list then no longer receives new windows.
     */
    public static volatile WindowManagerSpy windowManagerSpy = WindowManagerSpy.install();
}
