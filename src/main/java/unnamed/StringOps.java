package unnamed;

import kotlin.text.StringsKt;

/**
 * String helpers for Logger2.
 */
public final class StringOps {

    // Replaces every oldChar with newChar and trims the padding this leaves at both ends.
    public static String replaceChar(String str, char oldChar, char newChar) {
        return StringsKt.trim((CharSequence) StringsKt.replace(str, oldChar, newChar, false)).toString();
    }

    public static String lastFourChars(String str) {
        return StringsKt.takeLast(str, 4);
    }
}
