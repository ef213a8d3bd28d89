package unnamed;

import java.util.Collection;

/**
 * Sizes a list that is filled from an Iterable: its size when it is a collection, else 10.
 */
public final class IterableUtils {
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
