package unnamed;

/**
 * The event being delivered to the subscriptions.
 */
public final class EventContext {
    public final Object event;

    public EventContext(Object event) {
        this.event = event;
    }
}
