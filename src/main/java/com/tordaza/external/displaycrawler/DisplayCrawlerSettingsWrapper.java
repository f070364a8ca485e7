package com.tordaza.external.displaycrawler;

/**
 * Wraps the settings handed to the crawler, keeping exactly the instance it is given.
 */
public final class DisplayCrawlerSettingsWrapper {
    public final DisplayCrawlerSettings settings;

    public DisplayCrawlerSettingsWrapper(DisplayCrawlerSettings settings) {
        this.settings = settings;
    }
}
