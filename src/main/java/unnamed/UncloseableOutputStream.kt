package unnamed

import java.io.FileOutputStream
import java.io.OutputStream

/** Hands writes on to a file stream but leaves it open on close, so the file can still be synced. */
class UncloseableOutputStream(private val out: FileOutputStream) : OutputStream() {
    override fun write(b: Int) = out.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    override fun flush() = out.flush()

    // The owner closes the file stream after syncing it.
    override fun close() = out.flush()
}
