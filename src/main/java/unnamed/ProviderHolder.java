package unnamed;

/**
 * Holds the provider given once through provide(); state is UNSET until then and pending holds
 * what waits for it.
 */
public final class ProviderHolder {
    public static final Object UNSET = new Object();

    public volatile Object state = UNSET;
    public Object pending;
}
