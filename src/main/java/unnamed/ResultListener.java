package unnamed;

/**
 * Told of each token state reached and of each failure; returns true when it is done.
 */
public interface ResultListener {
    boolean onToken(TokenData token);

    boolean onError(Exception exception);
}
