package unnamed;

/**
 * An event handed to each EventListener of a ListenerHolder.
 */
public interface Event {
}
