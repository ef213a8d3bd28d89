package unnamed;

import kotlin.text.StringsKt;

/**
 * Text helpers; each hands on to the Kotlin stdlib function of the same name.
 */
public final class StringUtils {
    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    public static String repeat(int count, String s) {
        return StringsKt.repeat(s, count);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || StringsKt.isBlank(s);
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
