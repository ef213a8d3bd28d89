package unnamed;

/**
 * A Maybe that holds a value.
 */
public final class Present implements Maybe {
    public final Object value;

    public Present(Object value) {
        this.value = value;
    }
}
