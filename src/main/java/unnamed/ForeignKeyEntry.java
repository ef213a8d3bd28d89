package unnamed;

/**
 * One row of PRAGMA foreign_key_list: the key's id, its column position, and the column pair;
 * ordered by id, then position.
 */
public final class ForeignKeyEntry implements Comparable<ForeignKeyEntry> {
    public final int id;
    public final int sequence;
    public final String from;
    public final String to;

    public ForeignKeyEntry(int id, int sequence, String from, String to) {
        this.id = id;
        this.sequence = sequence;
        this.from = from;
        this.to = to;
    }

    @Override
    public int compareTo(ForeignKeyEntry other) {
        int byId = Integer.compare(id, other.id);
        return byId != 0 ? byId : Integer.compare(sequence, other.sequence);
    }
}
