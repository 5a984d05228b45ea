package com.velberia.view;

/**
 * A screen that can be told whether back closes it.
 */
public interface HomeListener {
    /**
     * true lets back finish the screen; false keeps it open.
     */
    void setFinishOnBack(boolean finishOnBack);
}
