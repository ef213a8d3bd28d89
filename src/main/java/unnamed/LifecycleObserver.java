package unnamed;

/**
 * Told of every lifecycle event of the registry it was added to.
 */
public interface LifecycleObserver {
    void onStateChanged(LifecycleOwner source, LifecycleEvent event);
}
