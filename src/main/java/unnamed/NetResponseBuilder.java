package unnamed;

/** Builds a NetResponse from a copy of another one's parts. */
public final class NetResponseBuilder {
    public int code;
    public String message;
    public NetResponseBody body;

    public NetResponse build() {
        return new NetResponse(this.code, this.message, this.body);
    }
}
