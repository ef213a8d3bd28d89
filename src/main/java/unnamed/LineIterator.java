/*
 * Iterates over the reader's lines lazily. hasNext reads at most one line ahead into nextValue,
 * and next hands that line out and empties the slot. Once readLine returns null, done is set and
 * the source is not read again.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
    public String nextValue;
    public boolean done;
    public final ReaderHolder reader;

    public LineIterator(ReaderHolder reader) {
        this.reader = reader;
    }

    @Override
    public final boolean hasNext() {
        try {
            String line = this.nextValue;
            // A buffered line is kept until next consumes it, so calling hasNext repeatedly does
            // not skip lines.
            if (line == null && !this.done) {
                line = this.reader.source.readLine();
                this.nextValue = line;
                if (line == null) {
                    this.done = true;
                }
            }
            return line != null;
        } catch (Throwable thrown) {
            // Failures from readLine, including a checked IOException, propagate unchanged even
            // though Iterator declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String line = this.nextValue;
        // Emptying the slot makes the next hasNext read a fresh line.
        this.nextValue = null;
        return line;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    // Rethrows checked exceptions (such as IOException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
