package com.tordaza.external.displaycrawler.internal.model;

/**
 * An entry of a serialized view list. Every display node is one, so a list of window roots can
 * hold the nodes the crawler builds.
 */
public interface ViewElement {
}
