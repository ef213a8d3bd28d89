package unnamed

import android.content.Context

/** Deletes a SharedPreferences file once nothing is left in it. */
object PrefsCleanup {
    fun delete(context: Context, name: String): Boolean = context.deleteSharedPreferences(name)
}
