/*
 * Stand-in for the logger of the com.sun.util.logging package, which no registry serves: only the
 * members that the library calls, each handed on to java.util.logging.
 */
package com.sun.util.logging;

public class Logger {
    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(String name) {
        // A new wrapper on each call, unlike the public class, which returns one logger per name.
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void log(Level level, String msg, Throwable thrown) {
        logger.log(level, msg, thrown);
    }
}
