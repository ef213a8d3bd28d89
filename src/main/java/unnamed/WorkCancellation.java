package unnamed;

/**
 * Cancels work by id.
 */
public final class WorkCancellation {
    /** Removes the worker of this id and stops it as cancelled by the app (stop reason 1). */
    public static void cancelWork(WorkController controller, String uuid) {
        WorkProcessor processor = controller.processor;
        WorkerWrapper worker;
        synchronized (processor.lock) {
            worker = processor.removeWorker(uuid);
        }
        WorkProcessor.stopWorker(worker, 1);
    }
}
