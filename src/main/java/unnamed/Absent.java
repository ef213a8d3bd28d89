package unnamed;

/**
 * The Maybe that holds no value.
 */
public final class Absent implements Maybe {
    public static final Absent INSTANCE = new Absent();

    private Absent() {
    }
}
