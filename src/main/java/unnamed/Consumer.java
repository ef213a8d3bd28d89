package unnamed;

/**
 * Receives a subscriber's Maybe for each event.
 */
public interface Consumer {
    void accept(Maybe value);
}
