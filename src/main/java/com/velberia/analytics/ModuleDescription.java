/*
 * Marker annotation for types, retained at runtime so reflection can find them, as with the
 * CalendarEvents holder classes.
 */
package com.velberia.analytics;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleDescription {

}
