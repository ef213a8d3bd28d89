package unnamed;

/**
 * A named sentinel state, compared by identity.
 */
public final class StateMarker {
    public final String name;

    public StateMarker(String name, byte kind) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
