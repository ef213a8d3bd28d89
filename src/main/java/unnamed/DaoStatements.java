package unnamed;

import com.prisania.sms.MobileNumber;

/**
 * The mobile_numbers insert statement: a number already stored is ignored.
 */
public final class DaoStatements {
    public DaoStatements(byte kind) {
    }

    /** Row id of the new row, or -1 when the number was already stored. */
    public long insert(SqlConnection connection, MobileNumber row) {
        return connection.insert(
                "INSERT OR IGNORE INTO mobile_numbers (id, number) VALUES (nullif(?, 0), ?)",
                row.getId(), row.getNumber());
    }
}
