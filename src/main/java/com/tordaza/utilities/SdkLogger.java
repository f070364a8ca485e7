/*
 * Exposes one shared java.util.logging Logger that the utilities here log through.
 */
package com.tordaza.utilities;

import java.util.logging.Logger;

public abstract class SdkLogger {
    public static final Logger logger = Logger.getLogger("DevRevLogs");
}
