package com.tordaza.detectors;

/**
 * Marker interface with no methods for the listener of taps and long presses; GestureTouchDetector
 * casts its entries back to UEWindowCallback to report them.
 */
public interface GestureEndListener {}
