package com.android.calendar;

/**
 * An attendee suggestion adapter that holds resources until the editor lets it go.
 */
public interface RecipientChipsHolder {
    /**
     * Lets go of the held resources once the editor no longer needs the suggestions.
     */
    void release();
}
