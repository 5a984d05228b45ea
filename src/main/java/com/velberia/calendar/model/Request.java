/*
 * Empty base type; EventRequest extends it and adds all the fields.
 */
package com.velberia.calendar.model;

public class Request {
}
