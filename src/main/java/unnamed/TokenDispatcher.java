package unnamed;

/**
 * Takes the tokens that have expired, so that they are refreshed instead of handed out.
 */
public final class TokenDispatcher {
    public boolean isExpired(TokenData token) {
        return token.expiresAt <= System.currentTimeMillis();
    }
}
