package unnamed;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Store and TLS helpers: the stored value's file format and TLS version names. */
public final class MessageUploader {
    // The stored value is written as a serialized object; DatabaseHolder reads it back.
    public static void writePreferences(Object value, OutputStream output) throws IOException {
        try (ObjectOutputStream objectOutput = new ObjectOutputStream(output)) {
            objectOutput.writeObject(value);
        }
    }

    public static TlsVersionSpec tlsVersionOf(String javaName) {
        for (TlsVersionSpec version : TlsVersionSpec.values()) {
            if (version.javaName.equals(javaName)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unexpected TLS version: " + javaName);
    }
}
