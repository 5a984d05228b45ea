/*
 * Marks an analytics id field with a readable label that is kept at runtime for reflection.
 */
package com.velberia.calendar.analytics;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段说明注解
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD })
public @interface FieldDescription {

	// A required label with no default.
	public String value();
}
