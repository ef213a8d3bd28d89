package unnamed;

import java.io.Flushable;

/**
 * Owns a buffered queue that is written out when flushed.
 */
public final class QueueManager {
    public final Flushable queue;

    public QueueManager(Flushable queue) {
        this.queue = queue;
    }
}
