package unnamed;

/**
 * Called when a task has finished, whether or not it threw.
 */
public interface ReleaseCallback {
    void release();
}
