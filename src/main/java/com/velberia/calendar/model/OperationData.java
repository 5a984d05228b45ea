package com.velberia.calendar.model;

/**
 * One festival picture the server answers on /calendar-v2/traditionalfestiva; nothing reads its
 * fields yet.
 */
public class OperationData {
}
