package com.velberia.calendar.nlp;

/**
 * Response body of the boson time analysis: whether the text names a time.
 */
public class NLPHasTimeResult {
    private boolean hasTime;
}
