package unnamed;

import java.io.IOException;

/**
 * Throw helpers for failed require/check/error calls; each throws the matching exception.
 */
public final class CoroutineErrors {
    public static void requireFailed(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void argumentFailed(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void checkFailed(String message) {
        throw new IllegalStateException(message);
    }

    public static void stateFailed(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void ioFailed(String message) {
        CoroutineErrors.<RuntimeException>sneakyThrow(new IOException(message));
    }

    public static void reportNull(String message) {
        throw new NullPointerException(message);
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
