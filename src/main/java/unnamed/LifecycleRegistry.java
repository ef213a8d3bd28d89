package unnamed;

import java.util.ArrayList;

/**
 * Current lifecycle state of its owner and the observers told of each change. Used on the main
 * thread only.
 */
public final class LifecycleRegistry {
    public final LifecycleOwner owner;
    public final ArrayList<LifecycleObserver> observers = new ArrayList<>();
    public LifecycleState state = LifecycleState.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    public final void addObserver(LifecycleObserver observer) {
        observers.add(observer);
    }

    public final void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    // Moves to the event's state, then tells the observers; a copy is walked since observers may
    // remove themselves.
    public final void handleLifecycleEvent(LifecycleEvent event) {
        state = event.targetState;
        for (LifecycleObserver observer : new ArrayList<>(observers)) {
            observer.onStateChanged(owner, event);
        }
    }
}
