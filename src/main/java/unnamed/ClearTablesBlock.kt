package unnamed

import com.prisania.sms.AppDatabase_Impl
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Empties the given tables in one transaction. */
class ClearTablesBlock(
    private val database: AppDatabase_Impl,
    private val tableNames: Array<String>,
    unused: Continuation<*>?,
    kind: Byte
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RoomTransactionHelper.perform(database, false, true) { connection ->
            for (table in tableNames) connection.execute("DELETE FROM `$table`")
        }
        Logger2.debugDatabase("CLEAR", "Cleared ${tableNames.size} tables")
    }
}
