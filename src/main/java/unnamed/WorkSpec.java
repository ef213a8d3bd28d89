package unnamed;

/**
 * One start of a work, for the work id it names; the processor keeps each start by identity.
 */
public final class WorkSpec {
    public final Id id;

    public WorkSpec(String id) {
        this.id = new Id(id);
    }

    /** The id of a work. */
    public static final class Id {
        public final String id;

        public Id(String id) {
            this.id = id;
        }
    }
}
