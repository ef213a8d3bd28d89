package unnamed;

/**
 * Opens a connection to the database at a path.
 */
public interface DatabaseDriver {
    DatabaseConnection openDatabase(String path);
}
