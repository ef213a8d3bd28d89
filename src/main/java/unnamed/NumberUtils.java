package unnamed;

import kotlin.text.StringsKt;

/**
 * Number parsing; hands on to the Kotlin stdlib.
 */
public final class NumberUtils {
    public static Long parseLongOrNull(String s) {
        return StringsKt.toLongOrNull(s);
    }
}
