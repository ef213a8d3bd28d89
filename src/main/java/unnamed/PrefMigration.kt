package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * Moves keys of the SharedPreferences file [name] into a store: [migrateValue] builds the new value
 * from the old file's view; with no keys given, every key is moved.
 */
class PrefMigration(
    val context: Context,
    val name: String,
    keysToMigrate: Set<String>?,
    private val migrateValue: suspend (SharedPreferencesView, Any?) -> Any?,
) : Migration {
    val sharedPreferences: Lazy<SharedPreferences> = lazy { context.getSharedPreferences(name, Context.MODE_PRIVATE) }
    val keysToMigrate: MutableSet<String>? = keysToMigrate?.toMutableSet()

    // Runs while any of the keys (with no keys given, any entry) is still in the old file.
    fun shouldMigrate(currentData: Any?): Boolean {
        val prefs = sharedPreferences.value
        return keysToMigrate?.any(prefs::contains) ?: prefs.all.isNotEmpty()
    }

    suspend fun migrate(view: SharedPreferencesView, currentData: Any?): Any? = migrateValue(view, currentData)

    // The finishing step removes the migrated keys from the old file.
    override suspend fun migrate() = MigrationCleanup.cleanUp(this)
}
