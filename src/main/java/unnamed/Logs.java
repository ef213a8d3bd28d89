package unnamed;

/**
 * The work runtime's logger and its tag form.
 */
public final class Logs {
    private static final Logs INSTANCE = new Logs();

    public static Logs instance() {
        return INSTANCE;
    }

    public static String tagged(String tag) {
        return "WM-" + tag;
    }
}
