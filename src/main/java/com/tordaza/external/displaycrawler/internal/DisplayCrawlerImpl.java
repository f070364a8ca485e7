package com.tordaza.external.displaycrawler.internal;

import android.content.Context;
import android.view.WindowManager;

import com.tordaza.external.displaycrawler.DisplayCrawlerSettingsWrapper;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.provider.CrawlerProvider;

/**
 * State of the process-wide crawler. The window manager, provider and converter registry start
 * null and are filled in lazily by the first crawl that needs them.
 */
public final class DisplayCrawlerImpl {
    /**
     * Expected to be the application context, so the crawler does not keep an activity alive.
     */
    public final Context context;
    public final DisplayCrawlerSettingsWrapper settings;
    public WindowManager windowManager;
    public CrawlerProvider provider;
    public ConverterRegistry converterRegistry;

    public DisplayCrawlerImpl(Context context, DisplayCrawlerSettingsWrapper settings) {
        this.context = context;
        this.settings = settings;
    }
}
