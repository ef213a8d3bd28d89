package unnamed;

/**
 * An auth token handed to the caller, with its issue and expiry times in epoch milliseconds.
 */
public final class AuthToken {
    public final String value;
    public final long issuedAt;
    public final long expiresAt;

    public AuthToken(String value, long issuedAt, long expiresAt) {
        this.value = value;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
    }
}
