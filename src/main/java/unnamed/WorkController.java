package unnamed;

/**
 * The work runtime as seen by its tasks: the processor that runs the workers.
 */
public final class WorkController {
    public final WorkProcessor processor;

    public WorkController(WorkProcessor processor) {
        this.processor = processor;
    }
}
