package unnamed;

/**
 * Told when a client has connected.
 */
public interface ConnectedCallback {
}
