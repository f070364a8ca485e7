package com.tordaza.models.recording.enums;

public enum RecordingQuality {
    LOW,
    MEDIUM,
    HIGH
}
