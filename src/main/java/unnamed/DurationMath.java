/*
 * Does arithmetic on raw durations and converts them to other units: addMixedRanges builds a raw
 * value, toUnit reads one, and the two infinite constants are the limits where addition saturates
 * and which toUnit maps to the Long extremes.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

/**
 * Raw-duration arithmetic and the infinite raw durations (see MiscUtils for the encoding).
 */
public final class DurationMath {
    static final long MAX_MILLIS = 4611686018427387903L;
    static final long MAX_NANOS_IN_MILLIS = 4611686018426L;
    public static final long infinite = MiscUtils.millisDuration(MAX_MILLIS);
    public static final long negativeInfinite = MiscUtils.millisDuration(-MAX_MILLIS);

    // Sums a millisecond and a nanosecond value: in nanoseconds while that range holds them.
    public static long addMixedRanges(long millis, long nanos) {
        // Whole milliseconds in nanos, truncated toward zero; nanos minus nanosInMillis*1000000 is
        // the leftover, with the sign of nanos.
        long nanosInMillis = nanos / 1000000L;
        long sum = millis + nanosInMillis;
        // Inside this bound the sum stays in nanoseconds; e.g. millis 1 and nanos 2500000 give sum
        // 3 and return (3000000 + 500000) << 1 = 7000000, low bit 0.
        if (-MAX_NANOS_IN_MILLIS <= sum && sum <= MAX_NANOS_IN_MILLIS) {
            return (sum * 1000000L + (nanos - nanosInMillis * 1000000L)) << 1;
        }
        // Outside it, precision drops to milliseconds; a sum past MAX_MILLIS is clamped, which
        // yields exactly infinite or negativeInfinite.
        return MiscUtils.millisDuration(FeatureFlags.coerceIn(sum, -MAX_MILLIS, MAX_MILLIS));
    }

    public static long toUnit(long duration, DurationUnit unit) {
        if (duration == infinite) {
            return Long.MAX_VALUE;
        }
        if (duration == negativeInfinite) {
            return Long.MIN_VALUE;
        }
        // The low bit picks the stored unit and the shift drops it: millisDuration(5) is 11, read
        // as 5 ms, which in seconds truncates to 0.
        TimeUnit stored = (duration & 1) == 1 ? TimeUnit.MILLISECONDS : TimeUnit.NANOSECONDS;
        return DurationUnitKt.toTimeUnit(unit).convert(duration >> 1, stored);
    }
}
