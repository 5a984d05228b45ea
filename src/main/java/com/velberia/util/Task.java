package com.velberia.util;

/**
 * A piece of work run later, e.g. once the user is logged in.
 */
public interface Task {
    /**
     * Runs the work on whatever thread the holder calls it from.
     */
    void execute();
}
