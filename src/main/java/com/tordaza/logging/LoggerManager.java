package com.tordaza.logging;

import com.tordaza.network.VolleyNetworkManager;
import com.tordaza.networkmodels.logging.DataDogLogEntry;
import com.tordaza.networkmodels.logging.DataDogMessage;
import com.tordaza.networkmodels.logging.LogLevel;
import com.tordaza.utilities.LoggingUtils;

/**
 * Process-wide singleton that forwards log entries over the network. Nothing is sent unless a
 * logging secret is set.
 */
public class LoggerManager {

    private static LoggerManager loggerManager;
    private final VolleyNetworkManager volleyNetworkManager;

    private LoggerManager() {
        volleyNetworkManager = VolleyNetworkManager.getInstance();
    }

    public static LoggerManager getInstance() {
        if (loggerManager == null) {
            loggerManager = new LoggerManager();
        }
        return loggerManager;
    }

    /**
     * hostApp receives the tag passed to v, d, i, w or e. The level is sent by its enum name, for
     * example ERROR.
     */
    public void log(LogLevel level, String hostApp, DataDogMessage message) {
        String loggingSecret = LoggingUtils.getInstance().getLoggingSecret();
        // A null or empty secret drops the entry silently, so callers can log before a secret is
        // configured.
        if(loggingSecret!=null && !loggingSecret.isEmpty()) {
            volleyNetworkManager.sendLog(new DataDogLogEntry("android", hostApp, "ExampleSDK-release 2.3.0:2.3.0", message.getMessage(), "example-android-sdk-observability", level.name(), message.getTimestamp(), message.getClassName(), message.getTraceId(), message.getVersionKey(), message.getBase64UserIdentifier()));
        }
    }

    /**
     * These shortcuts only pick a level and pass the tag through as hostApp.
     */
    public void v(String tag, DataDogMessage message) {
        log(LogLevel.VERBOSE, tag, message);
    }

    public void d(String tag, DataDogMessage message) {
        log(LogLevel.DEBUG, tag, message);
    }

    public void i(String tag, DataDogMessage message) {
        log(LogLevel.INFO, tag, message);
    }

    public void w(String tag, DataDogMessage message) {
        log(LogLevel.WARN, tag, message);
    }

    public void e(String tag, DataDogMessage message) {
        log(LogLevel.ERROR, tag, message);
    }

}
