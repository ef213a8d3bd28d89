/*
 * Stops the worker that belongs to one work spec inside a WorkProcessor and passes along the stop
 * reason. Removal always happens inside the processor lock, while stopWorker is called after the
 * lock is released. Without needsReschedule, the worker is removed only if no enqueued worker has
 * the same id and the spec is among the dependents recorded for that id.
 */
package unnamed;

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
      // When rescheduling, the worker is removed unconditionally. stopWorker is called only after
      // the lock is released.
      if (this.needsReschedule) {
        final var id = this.workSpec.id.id;
        WorkerWrapper worker;
        synchronized(this.processor.lock) {
          worker = this.processor.removeWorker(id);
        }
        WorkProcessor.stopWorker(worker, this.reason);
      } else {
        final var id = this.workSpec.id.id;
        WorkerWrapper worker;
        synchronized(this.processor.lock) {
          // An enqueued worker with this id means nothing is stopped.
          if (this.processor.enqueuedWorkers.get(id) != null) {
            Logs.instance();
            break stop;
          }
          final var workSpecs = this.processor.dependentWorkSpecs.get(id);
          // A spec that is not registered under this id is left alone, so stopping one dependent
          // spec cannot remove a worker it does not belong to.
          if (workSpecs == null || !workSpecs.contains(this.workSpec)) {
            break stop;
          }
          worker = this.processor.removeWorker(id);
        }

        WorkProcessor.stopWorker(worker, this.reason);
      }
    }

    final var tag = Logs.tagged("StopWorkRunnable");
  }
}
