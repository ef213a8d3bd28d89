package unnamed;

/**
 * Something that can be flung with a velocity (px/s) and stopped.
 */
public interface FlingTarget {
    boolean fling(float velocity);

    void stopFling();
}
