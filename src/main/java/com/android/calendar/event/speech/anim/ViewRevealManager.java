package com.android.calendar.event.speech.anim;

/**
 * Handed out by a {@link RevealViewGroup} to the reveal animations of its children. Its callers
 * only pass it around by type; the reveal itself is drawn by
 * {@link com.android.calendar.event.nlpwizard.anim.CircularReveal}.
 */
public class ViewRevealManager {
}
