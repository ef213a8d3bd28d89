package unnamed;

import java.io.IOException;

/**
 * Writes one value to a ValueWriter.
 */
public interface ValueWriterSource {
    void write(Object value, Object writer) throws IOException;
}
