package com.tordaza.interfaces.recording;

import com.github.anrwatchdog.ANRWatchDog;

/**
 * Lets one object act as both ANR listener and uncaught exception handler.
 */
public interface CrashListener extends ANRWatchDog.ANRListener, Thread.UncaughtExceptionHandler {
}
