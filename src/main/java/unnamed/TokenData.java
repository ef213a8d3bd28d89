package unnamed;

/**
 * A stored token entry: its state (4 = registered), the token and its issue and expiry times in
 * epoch milliseconds.
 */
public final class TokenData {
    public final int type;
    public final String value;
    public final long issuedAt;
    public final long expiresAt;

    public TokenData(int type, String value, long issuedAt, long expiresAt) {
        this.type = type;
        this.value = value;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
    }
}
