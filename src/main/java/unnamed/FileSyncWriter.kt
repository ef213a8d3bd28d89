/*
 * Writes a value to the scope's file through a file stream and forces it to disk with fd.sync
 * before closing. On a closed scope it calls CoroutineErrors.fail and returns null instead.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream

class FileSyncWriter(file: File) : FileScope(file) {

    private object SyncedWrite {
        // Writes the value to the scope's file and syncs it to disk before closing.
        suspend fun write(scope: FileScope, value: Any?): Any? {
            if (scope.closed.get()) {
                CoroutineErrors.fail("This scope has already been closed.")
                return null
            }
            val fileOutputStream = FileOutputStream(scope.file)
            // The failure is kept so closeSafely receives the original error while the same
            // exception is rethrown.
            var failure: Throwable? = null
            try {
                MessageUploader.writePreferences(value, UncloseableOutputStream(fileOutputStream))
                fileOutputStream.fd.sync()
            } catch (e: Throwable) {
                failure = e
                throw e
            } finally {
                SmsGatewayUtils.closeSafely(fileOutputStream, failure)
            }
            // Unit marks a finished write, which tells it apart from the null returned for a
            // closed scope.
            return Unit
        }
    }

    suspend fun write(value: Any?): Any? = SyncedWrite.write(this, value)
}
