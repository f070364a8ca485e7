package com.tordaza.models.config;

public final class TimingConfigSnapshot {

    public final long delayMillis;
    public final long intervalMillis;
    public final long offsetMillis;

    /**
     * Copies the three values at construction, so later edits to the mutable config do not reach
     * the snapshot.
     */
    public TimingConfigSnapshot(TimingConfig config) {
        this.intervalMillis = config.intervalMillis;
        this.delayMillis = config.delayMillis;
        this.offsetMillis = config.offsetMillis;
    }
}
