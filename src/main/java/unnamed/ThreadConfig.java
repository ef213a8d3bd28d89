package unnamed;

import android.os.StrictMode;

/**
 * The thread priority and StrictMode policy a task runs with; a null policy keeps the current one.
 */
public final class ThreadConfig {
    public final int priority;
    public final StrictMode.ThreadPolicy policy;

    public ThreadConfig(int priority, StrictMode.ThreadPolicy policy) {
        this.priority = priority;
        this.policy = policy;
    }
}
