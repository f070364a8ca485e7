package com.tordaza.services.screenshot;

/**
 * Thrown when a frame is not captured, for privacy or low memory; the message says which.
 */
public final class ScreenshotSkippedException extends RuntimeException {
    public ScreenshotSkippedException(String message) {
        super(message);
    }
}
