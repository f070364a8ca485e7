package com.tordaza.models.recording;

import android.view.MotionEvent;

import com.tordaza.models.recording.enums.EventType;

/*
 * Records the X&Y coordinates, timestamp, EventType and tap weight of a TAP event
 * for RageTap detection.
 */
public final class TouchSample {
    public final float positionX;
    public final float positionY;
    public final long timestampMs;
    public final MotionEvent motionEvent;
    public final EventType eventType;
    /**
     * Weight added toward the rage tap count: 2 for a double tap, otherwise 1.
     */
    public final int tapWeight;

    public TouchSample(float x, float y, long timestamp, MotionEvent event, EventType type, int tapWeight) {
        positionX = x;
        positionY = y;
        timestampMs = timestamp;
        motionEvent = event;
        eventType = type;
        this.tapWeight = tapWeight;
    }
}
