package unnamed;

/**
 * Computes a value; may throw.
 */
public interface Supplier {
    Object compute() throws Exception;
}
