/*
 * Holds a response body's content type, declared length and bytes in final fields that are set
 * once and read through plain getters.
 */
package unnamed;

/** A response body: its content type, its length and its bytes. */
public class NetResponseBody {
    private final String contentType;
    private final long contentLength;
    private final byte[] bytes;

    public NetResponseBody(String contentType, long contentLength, byte[] bytes) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.bytes = bytes;
    }

    public String contentType() {
        return this.contentType;
    }

    public long contentLength() {
        return this.contentLength;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this body.
     */
    public byte[] bytes() {
        return this.bytes;
    }
}
