/*
 * Five log levels, declared from VERBOSE to ERROR, so ordinal() and compareTo follow that order.
 */
package com.tordaza.networkmodels.logging;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR,
}
