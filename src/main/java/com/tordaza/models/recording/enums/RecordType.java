package com.tordaza.models.recording.enums;

/**
 * Stored as an ordinal in the "record" setting; SCREEN_ONLY is the default.
 */
public enum RecordType {
    SCREEN_ONLY
}
