package com.tordaza.interfaces.recording;

/**
 * Has a single no-argument callback, onTordaZaStarted.
 */
public interface TordaZaListener {

    public void onTordaZaStarted();

}
