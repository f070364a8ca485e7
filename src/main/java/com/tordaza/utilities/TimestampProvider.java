/*
 * Supplies a timestamp as a long through one method.
 */
package com.tordaza.utilities;

public interface TimestampProvider {
    long getTimestamp();
}
