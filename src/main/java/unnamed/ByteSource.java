package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Where HPACK input comes from: an input stream, or a byte array read as one. */
public final class ByteSource {
    private final InputStream in;

    public ByteSource(InputStream in) {
        this.in = in;
    }

    public ByteSource(byte[] bytes) {
        this(new ByteArrayInputStream(bytes));
    }

    // Reads up to sink.length bytes; -1 at the end of the input.
    public int read(byte[] sink) {
        try {
            return this.in.read(sink);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
