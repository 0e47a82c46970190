/*
 * Stand-in for the levels of the com.sun.util.logging package, which no registry serves: only the
 * level that the library uses, as a java.util.logging level.
 */
package com.sun.util.logging;

public class Level extends java.util.logging.Level {
    public static final Level SEVERE = new Level("SEVERE", java.util.logging.Level.SEVERE.intValue());

    private Level(String name, int value) {
        super(name, value);
    }
}
