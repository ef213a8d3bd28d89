package unnamed;

/**
 * A resume state that carries a failure instead of a value.
 */
public final class FailedState {
    public final Throwable cause;
    public boolean handled;

    public FailedState(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = handled;
    }
}
