package unnamed;

/**
 * Sends messages to the other end.
 */
public interface Connection {
    void send(Message message, int flags);
}
