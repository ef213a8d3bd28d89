package unnamed;

import java.io.IOException;

/**
 * Failure helpers: raise for I/O failures, raiseJoined for a wrong database path.
 */
public final class SharedHandlers {
    public static void raise(String message) throws IOException {
        throw new IOException(message);
    }

    public static void raiseJoined(String a, String b, String c, String d, String e) {
        throw new IllegalStateException(a + b + c + d + e);
    }
}
