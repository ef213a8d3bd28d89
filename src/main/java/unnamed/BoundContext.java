package unnamed;

/**
 * The context a ContextBoundException was raised in.
 */
public interface BoundContext {
}
