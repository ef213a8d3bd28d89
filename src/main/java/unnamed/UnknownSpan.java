package unnamed;

public final class UnknownSpan extends ClosedResult {
    /**
     * Shared instance created with code -1.
     */
    public static final UnknownSpan UNSET = new UnknownSpan(-1);

    public UnknownSpan(int code) {
        super(code);
    }
}
