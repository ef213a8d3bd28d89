package unnamed;

import java.util.ArrayList;

/**
 * The EventListeners of one source, guarded by lock.
 */
public final class ListenerHolder {
    public final Object lock = new Object();
    public final ArrayList<EventListener> listeners = new ArrayList<>();
}
