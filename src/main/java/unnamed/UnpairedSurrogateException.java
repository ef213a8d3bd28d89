package unnamed;

public final class UnpairedSurrogateException extends IllegalArgumentException {
    public UnpairedSurrogateException(int index, int size) {
        // The message states the offending index and the total size.
        super(MessageFormatter.format(index, size, "Unpaired surrogate at index ", " of "));
    }
}
