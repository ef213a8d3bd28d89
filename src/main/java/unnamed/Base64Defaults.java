package unnamed;

/**
 * The shared instance the Base64 alphabets are set up from.
 */
public final class Base64Defaults {
    public static final Base64Defaults INSTANCE = new Base64Defaults();

    private Base64Defaults() {
    }
}
