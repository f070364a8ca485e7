package com.tordaza.models.ondemand;

/**
 * Stored by name in ON_DEMAND_SESSIONS.ON_DEMAND_SESSION_TYPE.
 */
public enum SessionType {
    NORMAL,
    CRASH,
    ANR
}
