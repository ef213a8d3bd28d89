package unnamed;

/**
 * Marks a component whose LifecycleRegistry reports it as the source of its events.
 */
public interface LifecycleOwner {
}
