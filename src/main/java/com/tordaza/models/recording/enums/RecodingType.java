package com.tordaza.models.recording.enums;

/**
 * What an uploaded file holds.
 */
public enum RecodingType {
    USER_SCREEN_SHOTS,
    CRASH_LOG,
    ANR_LOG
}
