/*
 * Event kinds that an EventObserver can listen for on the EventBus.
 */
package cn.norvavio.note.base.event;

public enum EventType {
    EDIT_NOTE_TOP_BACK_PRESS,
    EDIT_NOTE_DELETE_DESCRIPTION
}
