package cn.norvavio.note.base.event;

/**
 * Hears one event type of the EventBus from its creation until it is unregistered.
 */
public abstract class EventObserver {

    public EventObserver() {
        // Registers before subclass fields are initialised; getEventType is read only during send.
        EventBus.getInstance().register(this);
    }

    public abstract EventType getEventType();

    public abstract void onEvent(Object[] sender, Object[] args);
}
