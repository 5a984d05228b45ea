/*
 * Marks a type, such as each screen class in CalendarsId, with a readable label kept at runtime.
 */
package com.velberia.calendar.analytics;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ModuleDescription {

	// A required label with no default.
	public String value();
}
