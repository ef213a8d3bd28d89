/*
 * Holds a singleton and a process-wide WeakHashMap whose entries vanish once their keys become
 * unreachable.
 */
package unnamed;

import java.util.WeakHashMap;

public final class WeakKeyRegistry {
    public static final WeakKeyRegistry INSTANCE = new WeakKeyRegistry();
    public static final WeakHashMap registry = new WeakHashMap();
}
