package unnamed;

import java.util.HashMap;
import java.util.Set;

/**
 * Keeps the workers by work id, enqueued and running, and the starts (WorkSpecs) of each id.
 * The maps are guarded by lock.
 */
public final class WorkProcessor {
    public final Object lock = new Object();
    public final HashMap<String, WorkerWrapper> enqueuedWorkers = new HashMap<>();
    public final HashMap<String, WorkerWrapper> runningWorkers = new HashMap<>();
    public final HashMap<String, Set<WorkSpec>> dependentWorkSpecs = new HashMap<>();

    /** Takes the worker of this id out of the processor; the caller holds lock. */
    public WorkerWrapper removeWorker(String id) {
        WorkerWrapper worker = enqueuedWorkers.remove(id);
        if (worker == null) worker = runningWorkers.remove(id);
        dependentWorkSpecs.remove(id);
        return worker;
    }

    /** Stops a removed worker with the given reason; null means there was none. */
    public static void stopWorker(WorkerWrapper worker, int reason) {
        if (worker != null) worker.interrupt(reason);
    }
}
