package unnamed;

/**
 * The mobile_numbers DAO: its database and insert statement; NotificationParams runs the number
 * lookups and inserts through it.
 */
public final class MobileNumberDao {
    public SyncSettings database;
    public DaoStatements statements;
}
