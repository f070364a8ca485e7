package com.tordaza;

import com.tordaza.logging.LoggerManager;
import com.tordaza.utilities.LoggingUtils;
import com.tordaza.utilities.SdkLogger;

import java.util.logging.Level;

/**
 * Logs one message both locally and, as a debug entry, through the remote logger.
 */
public abstract class LogHelper {

    public static void log(String tag, String message, LoggerManager loggerManager, String logTag) {
        SdkLogger.logger.log(Level.FINE, tag + ": " + message);
        loggerManager.d(logTag, LoggingUtils.getInstance().createMessage(tag, message));
    }
}
