/*
 * Holds a mutable String value next to a static instance field; both are public and
 * unsynchronized.
 */
package com.tordaza.utilities;

public final class SessionHolder {
    public static SessionHolder instance;
    public String value;
}
