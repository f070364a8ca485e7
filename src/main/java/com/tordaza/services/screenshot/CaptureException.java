package com.tordaza.services.screenshot;

/**
 * Thrown when a window copy can't be made or fails; the renderer logs it and drops the frame.
 */
public final class CaptureException extends RuntimeException {
    public CaptureException(String message) {
        super(message);
    }
}
