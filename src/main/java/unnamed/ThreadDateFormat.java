package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Per-thread date format, since SimpleDateFormat is not thread-safe. Kind 1 gives the time of
 * day for log lines, kind 0 the day for date dividers.
 */
public final class ThreadDateFormat extends ThreadLocal<SimpleDateFormat> {
    public final byte kind;

    public ThreadDateFormat(byte kind) {
        this.kind = kind;
    }

    @Override
    protected final SimpleDateFormat initialValue() {
        return new SimpleDateFormat(kind == 1 ? "HH:mm:ss" : "yyyy-MM-dd", Locale.US);
    }
}
