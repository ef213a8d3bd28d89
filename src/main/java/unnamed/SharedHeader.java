package unnamed;

/**
 * Mutable cell shared between a block and the code that reads its result afterwards.
 */
public final class SharedHeader<T> {
    public T value;
}
