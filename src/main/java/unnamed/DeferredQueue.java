package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * A set filled from providers: until ready is set they wait in pending, then their values go to
 * ready.
 */
public final class DeferredQueue {
    public Set<Object> ready;
    public final Set<ValueProvider> pending = new HashSet<>();
}
