package unnamed;

import java.util.ArrayDeque;

/**
 * A thread's event loop for unconfined resumes: a use count (unconfined uses count in the upper
 * 32 bits) and a queue of resumes deferred while one is already running on the thread.
 */
public final class TaskLoop {
    public long useCount;
    private final ArrayDeque<Runnable> unconfinedQueue = new ArrayDeque<>();

    public void dispatchUnconfined(DispatchedResumption task) {
        unconfinedQueue.addLast(task);
    }

    public void incrementUseCount(boolean unconfined) {
        useCount += unconfined ? 4294967296L : 1L;
    }

    public void decrementUseCount(boolean unconfined) {
        useCount -= unconfined ? 4294967296L : 1L;
    }

    // Runs one queued resume; false when the queue is empty.
    public boolean processUnconfinedEvent() {
        Runnable task = unconfinedQueue.pollFirst();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }
}
