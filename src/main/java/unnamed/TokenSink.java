package unnamed;

/**
 * Completes a token request with its AuthToken or its failure.
 */
public final class TokenSink extends CompletionSource {
    public void accept(AuthToken token) {
        setResult(token);
    }

    public void fail(Exception exception) {
        setException(exception);
    }
}
