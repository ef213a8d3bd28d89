package unnamed;

/**
 * A subscriber: the matcher that picks its events and the consumer that receives them.
 */
public final class Subscription {
    public final EventMatcher matcher;
    public final Consumer consumer;

    public Subscription(EventMatcher matcher, Consumer consumer) {
        this.matcher = matcher;
        this.consumer = consumer;
    }
}
