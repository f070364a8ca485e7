package com.tordaza.models.ondemand;

/**
 * The values DatabaseHelper.updateSessionData writes to a stored session's row.
 */
public final class SessionData {
    public String userIdentifier;
    public double fileSize;
    public long dateAdded;

    public SessionData(String userIdentifier, double fileSize, long dateAdded) {
        this.userIdentifier = userIdentifier;
        this.fileSize = fileSize;
        this.dateAdded = dateAdded;
    }
}
