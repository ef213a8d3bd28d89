package unnamed;

/**
 * The completed state of a CancellableResume resumed with an idempotent token.
 */
public final class CompletedResume {
    public final Object idempotentResume;

    public CompletedResume(Object idempotentResume) {
        this.idempotentResume = idempotentResume;
    }
}
