package unnamed

/** A migration's finishing step, run once the migrated value has been stored. */
interface Migration {
    suspend fun migrate()
}
