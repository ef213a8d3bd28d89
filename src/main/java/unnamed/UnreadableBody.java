package unnamed;

/** A body stripped of its content: it keeps type and length, but its bytes can no longer be read. */
public final class UnreadableBody extends NetResponseBody {
    public UnreadableBody(String contentType, long contentLength) {
        super(contentType, contentLength, null);
    }

    @Override
    public byte[] bytes() {
        throw new IllegalStateException("Cannot read raw response body of a converted body.");
    }
}
