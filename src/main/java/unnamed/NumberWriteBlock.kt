package unnamed

import com.prisania.sms.MobileNumber

/** Stores a number through the DAO's insert statement; -1 when it was already stored. */
class NumberWriteBlock(
    private val dao: MobileNumberDao,
    private val row: MobileNumber,
    kind: Byte
) : (SqlConnection) -> Long {
    override fun invoke(connection: SqlConnection): Long = dao.statements.insert(connection, row)
}
