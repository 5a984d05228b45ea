/*
 * Contract for a view group that hands its ViewRevealManager to callers.
 */
package com.android.calendar.event.speech.anim;

public interface RevealViewGroup {
    public ViewRevealManager getViewRevealManager();
}
