package com.tordaza.networkmodels.logging;

import com.google.gson.annotations.SerializedName;

/**
 * One log item in the log intake's JSON. ddsource, ddtags, hostname, message and service are the
 * intake's own keys, status carries the level, and the rest travel as extra attributes.
 */
public class DataDogLogEntry {

    @SerializedName("ddsource")
    private final String ddsource;

    @SerializedName("hostname")
    private final String hostname;

    @SerializedName("ddtags")
    private final String ddtags;

    @SerializedName("message")
    private final String message;

    @SerializedName("service")
    private final String service;

    @SerializedName("status")
    private final String status;

    @SerializedName("timestamp")
    private final String timestamp;

    @SerializedName("className")
    private final String className;

    @SerializedName("traceId")
    private final String traceId;

    @SerializedName("versionKey")
    private final String versionKey;

    @SerializedName("userIdentifier")
    private final String userIdentifier;

    /**
     * The values arrive in the order LoggerManager passes them; hostname is the tag given to the
     * logger and status the level's enum name.
     */
    public DataDogLogEntry(String ddsource, String hostname, String ddtags, String message, String service, String status,
                           String timestamp, String className, String traceId, String versionKey, String userIdentifier) {
        this.ddsource = ddsource;
        this.hostname = hostname;
        this.ddtags = ddtags;
        this.message = message;
        this.service = service;
        this.status = status;
        this.timestamp = timestamp;
        this.className = className;
        this.traceId = traceId;
        this.versionKey = versionKey;
        this.userIdentifier = userIdentifier;
    }
}
