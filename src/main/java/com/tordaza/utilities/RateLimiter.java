package com.tordaza.utilities;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * With maxHits fixed at 1, the first call of each interval returns false and every later call
 * inside it returns true. A lastTime of 0 means no interval has started yet. For example, with
 * intervalMs 1000, calls at 5000, 5500 and 6000 return false, true and false.
 */
public final class RateLimiter {
    public final int maxHits;
    public final long intervalMs;
    public final TimestampProvider clock;
    public final AtomicInteger hits;
    public final AtomicLong lastTime;

    public RateLimiter(final long intervalMs) {
        hits = new AtomicInteger(0);
        lastTime = new AtomicLong(0);
        clock = System::currentTimeMillis;
        this.intervalMs = intervalMs;
        maxHits = 1;
    }

    // Starts a new interval when the last one has elapsed; returns true once maxHits calls fall inside the current interval.
    public final boolean tryAcquire() {
        final long now = clock.getTimestamp();
        if (lastTime.get() == 0 || (lastTime.get() + intervalMs <= now)) {
            hits.set(0);
            lastTime.set(now);
            return false;
        }

        if (hits.incrementAndGet() < maxHits) {
            return false;
        }
        hits.set(0);
        return true;
    }
}
