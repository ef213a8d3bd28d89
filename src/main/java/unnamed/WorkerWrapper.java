package unnamed;

import java.util.concurrent.Future;

/**
 * A started worker: its future and why it was stopped (-256 while it is not stopped).
 */
public final class WorkerWrapper {
    public final Future<?> future;
    public volatile int stopReason = -256;

    public WorkerWrapper(Future<?> future) {
        this.future = future;
    }

    public void interrupt(int reason) {
        this.stopReason = reason;
        this.future.cancel(true);
    }
}
