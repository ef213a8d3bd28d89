/*
 * Holds an HTTP response in final fields; newBuilder copies them into a mutable
 * NetResponseBuilder, whose build() makes a new response and leaves this one unchanged.
 */
package unnamed;

/** An HTTP response: status code, message and body. */
public final class NetResponse {
    public final int code;
    public final String message;
    public final NetResponseBody body;

    public NetResponse(int code, String message, NetResponseBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public NetResponseBuilder newBuilder() {
        NetResponseBuilder builder = new NetResponseBuilder();
        builder.code = this.code;
        builder.message = this.message;
        // The body object is shared, not copied.
        builder.body = this.body;
        return builder;
    }
}
