package com.tordaza;

/**
 * Formats an exception after a prefix that the caller has already put in the builder.
 */
public abstract class ErrorFormatter {

    /**
     * Appends the exception's class and message to the prefix: "SRWF" and an
     * IllegalStateException("x") give "SRWF java.lang.IllegalStateException: x".
     */
    public static String format(Throwable throwable, StringBuilder prefix) {
        return prefix.append(' ').append(throwable).toString();
    }

    public static String appendMessage(Throwable throwable, StringBuilder prefix) {
        return format(throwable, prefix);
    }
}
