package com.velberia.calendar.model;

import java.util.Observable;

/**
 * Tells the screens that show the signed-in user that the user changed.
 */
public class UserObservable extends Observable {
    private static UserObservable instance;

    public static synchronized UserObservable getInstance() {
        if (instance == null) {
            instance = new UserObservable();
        }
        return instance;
    }

    @Override
    public void notifyObservers() {
        // Observable delivers nothing unless the changed flag is set, so every call here reaches
        // the observers.
        setChanged();
        super.notifyObservers();
    }

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
