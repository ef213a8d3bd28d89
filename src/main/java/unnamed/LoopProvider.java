package unnamed;

/**
 * Gives each thread its own TaskLoop.
 */
public final class LoopProvider {
    private static final ThreadLocal<TaskLoop> loop = ThreadLocal.withInitial(TaskLoop::new);

    public static TaskLoop current() {
        return loop.get();
    }
}
