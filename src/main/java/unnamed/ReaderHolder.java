package unnamed;

import java.io.BufferedReader;

/**
 * The reader whose lines a LineIterator walks.
 */
public final class ReaderHolder {
    public final BufferedReader source;

    public ReaderHolder(BufferedReader source) {
        this.source = source;
    }
}
