package unnamed;

/**
 * Holds the connection a queued message is sent over.
 */
public final class ConnectionRef {
    public final Connection connection;

    public ConnectionRef(Connection connection) {
        this.connection = connection;
    }
}
