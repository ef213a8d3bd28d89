package unnamed;

/**
 * Told of a client's connection and of its failure.
 */
public interface ConnectionEventListener extends ConnectedCallback, ConnectionFailureCallback {
}
