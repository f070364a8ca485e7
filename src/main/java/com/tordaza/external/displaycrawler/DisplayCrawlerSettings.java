package com.tordaza.external.displaycrawler;

/**
 * Options of the crawler. Holds no members: every crawl uses the same fixed rules.
 */
public final class DisplayCrawlerSettings {
}
