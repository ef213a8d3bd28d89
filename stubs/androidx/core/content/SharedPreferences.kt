// Stands in for the SharedPreferences.edit {} extension of androidx.core.content (androidx.core:core-ktx).
package androidx.core.content

import android.content.SharedPreferences

/** Runs [action] on an editor and applies the changes. */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
