package unnamed;

/**
 * Told of each event of the ListenerHolder it is registered with.
 */
public interface EventListener {
    void onEvent(Event event, boolean replayed);
}
