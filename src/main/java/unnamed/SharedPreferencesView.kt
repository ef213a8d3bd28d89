package unnamed

import android.content.SharedPreferences

/** A read-only view of the keys a migration moves (all keys when none are given). */
class SharedPreferencesView(private val prefs: SharedPreferences, private val keys: Set<String>?) {
    fun getAll(): Map<String, Any?> = prefs.all.filterKeys { keys == null || it in keys }
}
