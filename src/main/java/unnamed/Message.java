package unnamed;

/**
 * A message sent over a Connection.
 */
public interface Message {
}
