package unnamed;

/**
 * Creates a database's schema when its file is new and checks it on every open.
 */
public abstract class OpenDelegate {
    public final int version;

    protected OpenDelegate(int version) {
        this.version = version;
    }

    public abstract void createAllTables(SqlConnection connection);

    public abstract void onOpen(SqlConnection connection);
}
