/*
 * Marker interface with no members; GestureTouchDetector implements it.
 */
package com.tordaza.detectors;

public interface TouchDetector {}
