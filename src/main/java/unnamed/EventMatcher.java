package unnamed;

/**
 * Decides whether an event concerns a subscriber, and the value the subscriber then gets.
 */
public interface EventMatcher {
    boolean matches(Object event);

    Object value();
}
