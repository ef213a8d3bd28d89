package unnamed;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

/**
 * Column lookup of a statement and the raw-duration steps of SmsGatewayUtils.toDelayMillis. A raw
 * duration keeps its value above the low bit; the low bit is 1 for milliseconds, 0 for nanoseconds.
 */
public final class MiscUtils {
    // Index of the column named name, or -1.
    public static int columnIndexOf(SqlStatement statement, String name) {
        for (int i = 0; i < statement.getColumnCount(); i++) {
            if (name.equals(statement.getColumnName(i))) {
                return i;
            }
        }
        return -1;
    }

    public static long toDuration(long value, DurationUnit unit) {
        return DurationKt.toDuration(value, unit);
    }

    public static long millisDuration(long millis) {
        return (millis << 1) + 1;
    }

    /**
     * Adds two millisecond values; an infinite one (+-MAX_MILLIS) stays infinite, and infinities of
     * both signs give the undefined-sum marker 9223372036854759646.
     */
    public static long addSaturated(long a, long b) {
        boolean aInfinite = Math.abs(a) == DurationMath.MAX_MILLIS;
        if (aInfinite || Math.abs(b) == DurationMath.MAX_MILLIS) {
            return aInfinite && a == -b ? 9223372036854759646L : aInfinite ? a : b;
        }
        return a + b;
    }
}
