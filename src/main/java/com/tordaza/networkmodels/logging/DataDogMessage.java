/*
 * An immutable log record that is built through its nested Builder. The Builder's chained setters
 * collect six strings, and build() passes the builder to the private constructor, which copies
 * them. After that, the record only reads its fields. getFormattedMessage joins all six into one
 * comma-separated "label: value" line. That method and every getter replace a null field with an
 * empty string, so no caller receives null.
 */
package com.tordaza.networkmodels.logging;

public class DataDogMessage {
    private final String timestamp;
    private final String className;
    private final String traceId;
    private final String versionKey;
    private final String base64UserIdentifier;
    private final String message;

    /**
     * This constructor is private, so build() is the only way to create a record. It copies the
     * builder's values as they are at that moment, so later setter calls on the same builder don't
     * change this record.
     */
    private DataDogMessage(Builder builder) {
        this.timestamp = builder.timestamp;
        this.className = builder.className;
        this.traceId = builder.traceId;
        this.versionKey = builder.versionKey;
        this.base64UserIdentifier = builder.base64UserIdentifier;
        this.message = builder.message;
    }

    public String getFormattedMessage() {
        // Null becomes "" so the fixed labels always appear. For example, setting only message "x"
        // gives "timestamp: , className: , traceId: , versionKey: , userId: , message: x". The
        // base64UserIdentifier field is labelled "userId".
        String ts = (timestamp != null) ? timestamp : "";
        String cls = (className != null) ? className : "";
        String tid = (traceId != null) ? traceId : "";
        String vKey = (versionKey != null) ? versionKey : "";
        String uid = (base64UserIdentifier != null) ? base64UserIdentifier : "";
        String msg = (message != null) ? message : "";

        return "timestamp: " +
                ts +
                ", className: " +
                cls +
                ", traceId: " +
                tid +
                ", versionKey: " +
                vKey +
                ", userId: " +
                uid +
                ", message: " +
                msg;
    }

    // Getters
    public String getTimestamp() {
        // Each getter applies the same null-to-empty rule as the formatted line.
        return (timestamp != null) ? timestamp : "";
    }

    public String getClassName() {
        return (this.className != null) ? this.className : "";
    }

    public String getTraceId() {
        return (this.traceId != null) ? this.traceId : "";
    }

    public String getVersionKey() {
        return (this.versionKey != null) ? this.versionKey : "";
    }

    public String getBase64UserIdentifier() {
        return (this.base64UserIdentifier != null) ? this.base64UserIdentifier : "";
    }

    public String getMessage() {
        return (this.message != null) ? this.message : "";
    }

    // Builder class
    public static class Builder {
        private String timestamp;
        private String className;
        private String traceId;
        private String versionKey;
        private String base64UserIdentifier;
        private String message;

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder className(String className) {
            this.className = className;
            return this;
        }

        public Builder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public Builder versionKey(String versionKey) {
            this.versionKey = versionKey;
            return this;
        }

        public Builder base64UserIdentifier(String base64UserIdentifier) {
            this.base64UserIdentifier = base64UserIdentifier;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * This may be called with no setters used, and then every field is null and reads as "".
         * It can also be called more than once, and each call produces a separate record.
         */
        public DataDogMessage build() {
            return new DataDogMessage(this);
        }
    }
}
