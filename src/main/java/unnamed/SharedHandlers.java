package unnamed;

import java.io.IOException;

/**
 * Failure helpers: raise for I/O failures, raiseJoined for a wrong database path.
 */
public final class SharedHandlers {
    public static void raise(String message) throws IOException {
        throw new IOException(message);
    }

    public static void raiseJoined(String part1, String part2, String part3, String part4, String part5) {
        throw new IllegalStateException(part1 + part2 + part3 + part4 + part5);
    }
}
