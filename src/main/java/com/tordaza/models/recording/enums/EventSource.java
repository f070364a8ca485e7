package com.tordaza.models.recording.enums;

/**
 * USER for gestures, SYSTEM for what the library itself records (screens, crashes).
 */
public enum EventSource {
    USER,
    SYSTEM
}
