/*
 * Checked exception whose message reports an event code found twice.
 */
package com.velberia.calendar.analytics.helper;

class DuplicatedException extends Exception {
    public DuplicatedException(String msg) {
        super(msg);
    }
}
