package com.tordaza.models.recording.enums;

/**
 * A session starts in INITIAL_STATE, is RECORDING while frames and events are taken and ENDED
 * once it has been packed.
 */
public enum SessionState {
    INITIAL_STATE,
    RECORDING,
    ENDED
}
