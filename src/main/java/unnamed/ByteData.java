/*
 * Wraps a byte array with UTF-8 conversion both ways and equality and hashing by content.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** An immutable run of bytes, such as an HPACK header name or value. */
public final class ByteData {
    /**
     * Stored as given, without a copy, so the array must not be written after construction.
     */
    public final byte[] data;

    public ByteData(byte[] data) {
        this.data = data;
    }

    public static ByteData encodeUtf8(String text) {
        return new ByteData(text.getBytes(StandardCharsets.UTF_8));
    }

    public int size() {
        return this.data.length;
    }

    public String utf8() {
        return new String(this.data, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object other) {
        // Compares contents, so two instances made by encodeUtf8("a") are equal.
        return other instanceof ByteData && Arrays.equals(((ByteData) other).data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        // Decodes as UTF-8, which turns malformed byte sequences into U+FFFD.
        return utf8();
    }
}
