package com.tordaza.detectors;

/**
 * Told once when a two-finger scale ends; the detector's scaleDetector still holds the factor
 * and focus of the last step, and lastEvent the last touch.
 */
public interface ScaleListener {
    void onPinchZoom(GestureTouchDetector detector);
}
