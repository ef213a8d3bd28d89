/*
 * Checks one number with a single EXISTS query; SQLite returns 1 or 0, so any nonzero result means
 * the number is stored.
 */
package unnamed

/** Whether mobile_numbers holds [number]. */
class NumberLookupBlock(private val number: String, kind: Byte) : (SqlConnection) -> Boolean {
    override fun invoke(connection: SqlConnection): Boolean =
        connection.queryLong("SELECT EXISTS(SELECT 1 FROM mobile_numbers WHERE number = ?)", number) != 0L
}
