package com.tordaza.models.recording.enums;

/**
 * Kinds of events stored in a session: gestures, screens, errors and crashes.
 */
public enum EventType {
    SINGLE_TAP,
    DOUBLE_TAP,
    LONG_PRESS,
    SWIPE,
    PINCH,
    ZOOM,
    BACK_BUTTON_PRESSED,
    RAGE_TAP,
    SCREEN,
    ERROR,
    EXCEPTION,
    ANR
}
