package unnamed;

public final class UnknownSpan extends ClosedResult {
    /**
     * Shared instance created with version -1.
     */
    public static final UnknownSpan UNSET = new UnknownSpan(-1);

    public UnknownSpan(int version) {
        super(version);
    }
}
