package unnamed;

/**
 * String concatenation helpers.
 */
public final class StringConcat {
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
