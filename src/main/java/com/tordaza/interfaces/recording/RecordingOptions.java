package com.tordaza.interfaces.recording;

public final class RecordingOptions {
    public final String name;

    public final boolean enabled;
    /**
     * Options built with only a name are disabled.
     */
    public RecordingOptions(String name) {
        this.name = name;
        this.enabled = false;
    }

    public RecordingOptions(String name,boolean enable) {
        this.name = name;
        this.enabled = enable;
    }
}
