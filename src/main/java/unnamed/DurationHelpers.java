package unnamed;

/**
 * Whether assertions are on for the duration code (1) or off (0).
 */
public final class DurationHelpers {
    public static final int marker = DurationHelpers.class.desiredAssertionStatus() ? 1 : 0;
}
