package com.st.st25sdk;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the library, through java.util.logging.
 */
public class STLog {

    private static final Logger mLogger = Logger.getLogger("com.st.st25sdk");

    public static void i(String msg) {
        mLogger.log(Level.FINE, msg);
    }

    public static void w(String msg) {
        mLogger.log(Level.WARNING, msg);
    }

    public static void e(String msg) {
        mLogger.log(Level.SEVERE, msg);
    }
}
