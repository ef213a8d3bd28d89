package unnamed;

import java.util.ArrayList;

/**
 * A list filled with add() and then turned into a read-only list by CommonHelpers.buildList.
 */
public final class ListBuilder<E> extends ArrayList<E> {
}
