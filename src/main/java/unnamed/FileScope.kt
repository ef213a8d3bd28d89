package unnamed

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** The file a store writes to, and whether its scope has been closed. */
open class FileScope(val file: File) {
    val closed = AtomicBoolean(false)
}
