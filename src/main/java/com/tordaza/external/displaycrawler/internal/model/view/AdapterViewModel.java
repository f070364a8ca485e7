package com.tordaza.external.displaycrawler.internal.model.view;

/**
 * Model for list and grid views. Adds no state of its own; ViewGroupModel records the children
 * that are laid out.
 */
public class AdapterViewModel extends ViewGroupModel {
}
