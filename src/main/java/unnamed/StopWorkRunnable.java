package unnamed;

import java.util.Set;

public final class StopWorkRunnable implements Runnable {
  public final WorkProcessor processor;
  public final WorkSpec workSpec;
  public final boolean needsReschedule;
  public final int reason;

  public StopWorkRunnable(final WorkProcessor processor, final WorkSpec workSpec, final boolean needsReschedule, final int reason) {
    this.processor = processor;
    this.workSpec = workSpec;
    this.needsReschedule = needsReschedule;
    this.reason = reason;
  }

  @Override
  public final void run() {
    stop: {
      // When rescheduling, the worker is removed unconditionally. runWorker is called only after
      // the lock is released.
      if (this.needsReschedule) {
        final var id = this.workSpec.id.id;
        WorkerWrapper supervisor;
        synchronized(this.processor.lock) {
          supervisor = this.processor.removeWorker(id);
        }
        WorkProcessor.runWorker(supervisor, this.reason);
      } else {
        final var id = this.workSpec.id.id;
        final var lock = this.processor.lock;
        WorkerWrapper supervisor;
        synchronized(lock) {
          // Without rescheduling, the worker is stopped only if its id is not enqueued and the
          // dependent set holds this exact workSpec. Otherwise nothing is stopped.
          if (this.processor.enqueuedWorkers.get(id) != null) {
            Logs.instance();
            break stop;
          }
          final var set = (Set) this.processor.dependentWorkSpecs.get(id);
          if (set == null || !set.contains(this.workSpec)) {
            break stop;
          }
          supervisor = this.processor.removeWorker(id);
        }

        WorkProcessor.runWorker(supervisor, this.reason);
      }
    }

    // Reached on every path, including the early breaks.
    final var instance = Logs.instance();
    final var tag = Logs.tagged("StopWorkRunnable");
    final var id = this.workSpec.id.id;
  }
}
