package com.tordaza.models.config;

public final class TimingConfig {

    public long delayMillis = 0;
    /**
     * Defaults to 60*1000 = 60000 ms, one minute. Delay and offset default to zero.
     */
    public long intervalMillis = 60*1000;
    public long offsetMillis = 0;
}
