package unnamed;

import java.util.regex.Matcher;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * One regex match: the matcher positioned on it and the input it searched.
 */
public final class ConnectionHolder {
    public final Matcher matcher;
    public final CharSequence input;

    public ConnectionHolder(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    // Indices of the matched text, last inclusive.
    public final IntRange range() {
        return RangesKt.until(matcher.start(), matcher.end());
    }
}
