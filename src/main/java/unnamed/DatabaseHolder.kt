package unnamed

import java.io.File
import java.io.ObjectInputStream
import java.util.concurrent.atomic.AtomicInteger

/** A value stored in one file: its cached state, its version counter and the file's reader. */
internal class DatabaseHolder(private val file: File) {
    /** Hands out the version counter that each write bumps. */
    class Coordinator {
        val versionState = VersionState()
    }

    class VersionState {
        val counter = AtomicInteger()
    }

    val stateBox = MutableStateBox<Any>()
    private val coordinator = Coordinator()

    fun coordinator(): Coordinator = coordinator

    // Re-reads the file (MessageUploader.writePreferences' format) into the box; a missing file
    // reads as null. One process only, so the read needs no lock either way.
    fun refresh(requireLock: Boolean) {
        val version = coordinator.versionState.counter.get()
        val state = try {
            val value = if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() } else null
            ValueResult(value, value?.hashCode() ?: 0, version)
        } catch (e: Exception) {
            FailureResult(e, version)
        }
        stateBox.update(state)
    }
}
