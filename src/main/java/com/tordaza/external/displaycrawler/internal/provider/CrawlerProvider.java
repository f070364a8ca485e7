package com.tordaza.external.displaycrawler.internal.provider;

/**
 * Holds no members and declares nothing beyond the type itself.
 */
public final class CrawlerProvider {
}
