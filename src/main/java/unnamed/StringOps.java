package unnamed;

import kotlin.text.StringsKt;

/**
 * String helpers for Logger2.
 */
public final class StringOps {

    // Replaces every oldChar with newChar and trims the padding this leaves at both ends.
    public static String replaceCharAndTrim(String text, char oldChar, char newChar) {
        return StringsKt.trim(StringsKt.replace(text, oldChar, newChar, false)).toString();
    }

    public static String lastFourChars(String text) {
        return StringsKt.takeLast(text, 4);
    }
}
