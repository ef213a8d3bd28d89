/*
 * Passes token results on to a TokenSink. onToken forwards only tokens of type 4 that the
 * dispatcher does not treat as expired and that carry a value, wrapping them in an AuthToken with
 * their issue and expiry times. onError hands the exception to the sink.
 */
package unnamed;

public final class TokenResultListener implements ResultListener {
    public final TokenDispatcher tokenDispatcher;
    public final TokenSink callbackSink;

    public TokenResultListener(TokenDispatcher tokenDispatcher, TokenSink callbackSink) {
        this.tokenDispatcher = tokenDispatcher;
        this.callbackSink = callbackSink;
    }

    @Override
    public final boolean onToken(TokenData token) {
        // Returning false marks the token as not handled, and nothing reaches the sink.
        if (token.type != 4 || tokenDispatcher.isExpired(token)) {
            return false;
        }
        String value = token.value;
        if (value != null) {
            callbackSink.accept(new AuthToken(value, token.issuedAt, token.expiresAt));
            return true;
        }
        // A type-4 token without a value is reported instead of thrown, and the method returns
        // false.
        CoroutineErrors.reportNull("Null token");
        return false;
    }

    @Override
    public final boolean onError(Exception exception) {
        callbackSink.fail(exception);
        // Always returns true, so every error counts as handled.
        return true;
    }
}
