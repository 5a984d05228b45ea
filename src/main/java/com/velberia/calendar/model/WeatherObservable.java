/*
 * A bare java.util.Observable subclass that adds no members of its own.
 */
package com.velberia.calendar.model;

import java.util.Observable;

public class WeatherObservable extends Observable {
}
