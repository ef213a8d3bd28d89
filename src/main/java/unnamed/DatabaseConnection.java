package unnamed;

/**
 * An open database that statements are prepared on.
 */
public interface DatabaseConnection {
    SqlStatement prepare(String sql, Object... args);
}
