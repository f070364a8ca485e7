/*
 * Empty abstract class with no members and nothing for subclasses to inherit.
 */
package com.tordaza.utilities;

public abstract class BaseUtilities {

}
