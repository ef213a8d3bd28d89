package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.profileinstaller.ProfileInstallReceiver
import com.prisania.sms.AppDatabase_Impl
import com.prisania.sms.MobileNumber
import com.prisania.sms.R
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.LinkedHashSet
import java.util.MissingFormatArgumentException
import org.json.JSONArray
import org.json.JSONException

/**
 * Holds one wrapped object whose type depends on how this instance is used; each method casts it
 * to the type it needs, so calling a method meant for another kind fails with ClassCastException.
 */
class NotificationParams : DismissCommand, MenuSelectionCallback, ConnectionFinder, DelegateSource, InstallResultCallback,
    FlingTarget, ScrollTarget, DatabaseDriver, android.os.CancellationSignal.OnCancelListener {

    @JvmField
    var wrapped: Any? = null

    /**
     * Kind 20 wraps the Firebase messaging preferences; any other kind wraps the mobile number
     * DAO.
     */
    constructor(context: Context, kind: Byte) {
        if (kind.toInt() == 20) {
            val sharedPreferences: SharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
            this.wrapped = sharedPreferences
            val noBackupDirectory: File = context.getNoBackupFilesDir()
            val iidFile: File = File(noBackupDirectory, "com.google.android.gms.appid-no-backup")
            // The marker file lives in the no-backup directory, so it is missing after a restore
            // while restored preferences may still be present.
            if (!iidFile.exists()) {
                try {
                    // createNewFile returns true only when this call made the file, so the clear
                    // runs once per install or restore.
                    if (iidFile.createNewFile()) {
                        val empty = synchronized(this) {
                            sharedPreferences.getAll().isEmpty()
                        }
                        if (!empty) {
                            Log.i("FirebaseMessaging", "App restored, clearing state")
                            synchronized(this) {
                                sharedPreferences.edit().clear().commit()
                            }
                        }
                    }
                } catch (e: IOException) {
                    // On IOException the preferences are left as they are and nothing is logged;
                    // the message is only read when DEBUG logging is enabled.
                    if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                        e.message
                    }
                }
            }
        } else {
            this.wrapped = AppDatabaseHolder.getInstance(context).getMobileNumberDao()
        }
    }

    override fun slideOutView(view: View): Boolean {
        val behavior = this.wrapped as SwipeDismissBehavior<*>
        var dismissed: Boolean
        // When the behavior refuses, the view is left where it is and false is returned.
        if (!behavior.canSwipeDismissView(view)) {
            dismissed = false
        } else {
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val swipeDirection = behavior.swipeDirection
            // Layout direction 1 is RTL. Swipe direction 0 moves the view left in RTL, and 1 moves
            // it left in LTR.
            val shouldMoveLeft = if (swipeDirection.toInt() == 0 && isRtl || swipeDirection.toInt() == 1 && !isRtl) true else false
            // The view moves by its full width, so a 300px view shifts by -300 or +300.
            val targetOffset = if (shouldMoveLeft) -view.width else view.width
            view.offsetLeftAndRight(targetOffset)
            view.alpha = 0f
            behavior.listener?.onDismiss(view)
            dismissed = true
        }
        return dismissed
    }

    override fun findConnection(): PooledConnection? {
        var pendingException: IOException? = null
        // Keeps trying plans until the call is canceled, returning on the first success.
        while (!(this.wrapped as ConnectionPlanner).call.canceled) {
            try {
                val plan = (this.wrapped as ConnectionPlanner).plan()
                // A ready plan skips the TCP and TLS steps and goes straight to handleSuccess.
                if (!plan.isReady()) {
                    var connectResult = plan.connectTcp()
                    // A result with neither a next plan nor a failure means the first step succeeded
                    if (connectResult.nextPlan == null && connectResult.failure == null) {
                        connectResult = plan.connectTlsEtc()
                    }
                    val nextPlan = connectResult.nextPlan
                    val failure = connectResult.failure
                    if (failure != null) {
                        throw failure
                    }
                    if (nextPlan != null) {
                        // A follow-up plan goes to the front of the queue so it is tried before
                        // older deferred plans.
                        (this.wrapped as ConnectionPlanner).deferredPlans.addFirst(nextPlan)
                        continue
                    }
                }
                return plan.handleSuccess()
            } catch (exception: IOException) {
                // The first failure is the one thrown; later failures are attached to it as
                // suppressed.
                if (pendingException == null) {
                    pendingException = exception
                } else {
                    pendingException.addSuppressed(exception)
                }
                // Only gives up when there is no other plan left to try.
                if (!(this.wrapped as ConnectionPlanner).hasNext(null)) {
                    throw pendingException
                }
            }
        }
        // Reached only after cancellation; null is returned only if raise returns.
        SharedHandlers.raise("Canceled")
        return null
    }

    override fun openDatabase(databasePath: String): DatabaseConnection? {
        val openHelper = this.wrapped as DatabaseOpenHelper
        val configuredPath = openHelper.getDatabaseName()
        // With no configured name the driver is in-memory, and only ":memory:" is accepted.
        if (configuredPath == null) {
            if (databasePath != ":memory:") {
                val message = StringUtils.concat("This driver is configured to open an in-memory database but a file-based named '", databasePath, "' was requested.")
                CoroutineErrors.fail(message)
                return null
            }
        } else if (configuredPath != databasePath && configuredPath.substringAfterLast('/') != databasePath.substringAfterLast('/')) {
            SharedHandlers.raiseJoined("This driver is configured to open a database named '", openHelper.getDatabaseName(), "' but '", databasePath, "' was requested.")
            return null
        }
        // Every accepted path opens the helper's one writable database.
        return SqlConnection(openHelper.getWritableDatabase())
    }

    override fun invokeDelegate(property: suspend (Any?) -> Any?, id: kotlin.coroutines.Continuation<Any?>): Any? {
        val adapter = TargetAdapter(property, null, 0.toByte())
        return (this.wrapped as DelegateSource).invokeDelegate(adapter, id)
    }

    override fun onNavItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val navigationView = this.wrapped as BottomNavigationView
        // Reselecting the current item with a reselect listener set notifies that listener and
        // returns true without notifying the selection listener.
        if (navigationView.reselectedListener != null && item.itemId == navigationView.selectedItemId) {
            navigationView.reselectedListener.onNavigationItemReselected(item)
            return true
        }
        val listener = navigationView.selectedListener
        if (listener != null) {
            val mainActivity = (listener as MainNavigationListener).activity
            val itemId = item.itemId
            val targetScreen: String

            if (itemId == R.id.nav_setup) {
                targetScreen = "setup"
            } else if (itemId == R.id.nav_log) {
                targetScreen = "log"
            } else if (itemId == R.id.nav_account) {
                targetScreen = "account"
            } else {
                // Any item id other than setup, log or account opens the home screen.
                targetScreen = "home"
            }
            mainActivity.showScreen(targetScreen)
        }
        // Returns false even after switching screens.
        return false
    }

    override fun getPlanner(): ConnectionPlanner {
        return this.wrapped as ConnectionPlanner
    }

    override fun fling(f: Float): Boolean {
        // Zero velocity is ignored, and any fling already running keeps going.
        if (f == 0f) {
            return false
        }
        // Stop any running fling so the new one starts from the current position.
        this.stopFling()
        (this.wrapped as NestedScrollView).fling(f.toInt())
        return true
    }

    override fun onInstallResult(i: Int, o: Any?) {
        val resultName = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only these failure codes are logged, and for them o must be a Throwable or null.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", resultName, o as Throwable?)
        }
        // The result code is always passed on, whether or not it was logged.
        (this.wrapped as ProfileInstallReceiver).setResultCode(i)
    }

    override fun canScroll(): Boolean {
        return true
    }

    override fun getScrollFactor(): Float {
        return -(this.wrapped as NestedScrollView).getVerticalScrollFactorCompat()
    }

    override fun getEventSource(): kotlinx.coroutines.flow.Flow<Any?> {
        return (this.wrapped as DelegateSource).getEventSource()
    }

    override fun onNavigationCleared(menu: MenuModel) {}

    override fun stopFling() {
        (this.wrapped as NestedScrollView).mScroller.abortAnimation()
    }

    suspend fun checkNumberExists(number: String): Boolean {
        // Blank numbers return false without querying the database.
        if (StringUtils.isBlank(number)) {
            return false
        }
        val dao = this.wrapped as MobileNumberDao
        val exists = RoomTransactionHelper.perform(dao.database as AppDatabase_Impl, true, false, NumberLookupBlock(number, 3.toByte())) as Boolean
        Logger2.info("STORAGE", "Checked existence for $number: $exists")
        return exists
    }

    override fun onCancel() {
        (this.wrapped as kotlinx.coroutines.Job).cancel()
    }

    companion object {

        @JvmStatic
        fun buildTopicKey(topic: String, sender: String): String {
            val sb = StringBuilder()
            sb.append(topic)
            sb.append("|T|")
            sb.append(sender)
            sb.append("|*")
            return sb.toString()
        }

        @JvmStatic
        fun isNotificationFlagSet(extras: Bundle): Boolean {
            val diagnosticFlag = extras.getString("gcm.n.e")
            // Accepts the flag under either the short "gcm.n.e" or the long "gcm.notification.e"
            // key, and only the value "1".
            return "1" == diagnosticFlag || "1" == extras.getString("gcm.n.e".replace("gcm.n.", "gcm.notification."))
        }

        @JvmStatic
        fun stripPrefix(key: String): String {
            // "gcm.n." is 6 characters, so "gcm.n.title" becomes "title".
            return if (key.startsWith("gcm.n.")) key.substring(6) else key
        }
    }

    constructor(kind: Byte) {
        if (kind.toInt() == 16) {
            // Kind 16 gives an empty insertion-ordered set with no duplicates; anything else
            // leaves nothing wrapped.
            this.wrapped = LinkedHashSet<Any?>()
        } else {
            this.wrapped = null
        }
    }

    constructor()

    fun getBoolean(key: String): Boolean {
        val rawValue = getRaw(key)
        // True for "1" or "true" in any case; a missing value gives false.
        return "1" == rawValue || java.lang.Boolean.parseBoolean(rawValue)
    }

    fun getInteger(key: String): Int? {
        val rawValue = getRaw(key)
        // Missing or empty values give null rather than 0.
        if (TextUtils.isEmpty(rawValue)) {
            return null
        }
        try {
            return java.lang.Integer.parseInt(rawValue)
        } catch (e: NumberFormatException) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix(key) + "(" + rawValue + ") into an int")
            return null
        }
    }

    fun getJsonArray(key: String): JSONArray? {
        val rawValue = getRaw(key)
        if (TextUtils.isEmpty(rawValue)) {
            return null
        }
        try {
            return JSONArray(rawValue)
        } catch (e: JSONException) {
            Log.w("NotificationParams", "Malformed JSON for key " + stripPrefix(key) + ": " + rawValue + ", falling back to default")
            return null
        }
    }

    fun getLocalizedString(resources: Resources, packageName: String, key: String): String? {
        val directValue = getRaw(key)
        // A literal value takes priority over a localized resource.
        if (!TextUtils.isEmpty(directValue)) {
            return directValue
        }
        val localizationKey = getRaw(key + "_loc_key")
        if (TextUtils.isEmpty(localizationKey)) {
            return null
        }
        // The "_loc_key" value names a string resource in the given package; id 0 means no such
        // resource.
        val resourceId = resources.getIdentifier(localizationKey, "string", packageName)
        if (resourceId == 0) {
            Log.w("NotificationParams", StringBuilder(stripPrefix(key + "_loc_key")).append(" resource not found: ").append(key).append(" Default value will be used.").toString())
            return null
        }
        val argsJson = getJsonArray(key + "_loc_args")
        // Malformed or missing "_loc_args" leaves args null, so the resource is used without
        // formatting.
        var args: Array<String?>? = null
        if (argsJson != null) {
            val length = argsJson.length()
            val formatArgs = arrayOfNulls<String>(length)
            for (i in 0..length - 1) {
                // optString turns non-string entries such as numbers into text.
                formatArgs[i] = argsJson.optString(i)
            }
            args = formatArgs
        }
        if (args == null) {
            return resources.getString(resourceId)
        }
        try {
            return resources.getString(resourceId, *args)
        } catch (e: MissingFormatArgumentException) {
            Log.w("NotificationParams", "Missing format argument for " + stripPrefix(key) + ": " + Arrays.toString(args) + " Default value will be used.", e)
            return null
        }
    }

    fun getRaw(key: String): String? {
        val bundle = this.wrapped as Bundle
        var effectiveKey = key
        // The exact key wins when present.
        if (!bundle.containsKey(effectiveKey)) {
            // Fall back to the long "gcm.notification." form of a "gcm.n." key
            if (key.startsWith("gcm.n.")) {
                val altKey = if (key.startsWith("gcm.n.")) {
                    key.replace("gcm.n.", "gcm.notification.")
                } else {
                    key
                }
                if (bundle.containsKey(altKey)) {
                    effectiveKey = altKey
                }
            }
        }
        // Returns null when neither the exact nor the long form of the key is present.
        return bundle.getString(effectiveKey)
    }

    suspend fun insertMobileNumber(number: String): Boolean {
        if (StringUtils.isBlank(number)) {
            Logger2.warn("STORAGE", "Attempted to insert blank mobile number")
            return false
        }
        val dao = this.wrapped as MobileNumberDao
        val record = MobileNumber(0, number)
        val insertResult = RoomTransactionHelper.perform(dao.database as AppDatabase_Impl, false, true, NumberWriteBlock(dao, record, 3.toByte())) as Number
        // A result of -1 is treated as nothing inserted, for example a number already stored.
        val inserted = insertResult.toLong() != -1L
        if (inserted) {
            Logger2.debugDatabase("INSERT", "Number registered: $number")
            Logger2.info("STORAGE", "Number registered: $number")
        } else {
            Logger2.info("STORAGE", "Number already exists or failed to insert: $number")
        }
        return inserted
    }

    constructor(source: Any?) {
        this.wrapped = source
    }

    fun flushQueue() {
        (this.wrapped as QueueManager).queue.flush()
    }

    fun extractFilteredExtras(): Bundle {
        val originalExtras = this.wrapped as Bundle
        val filteredExtras = Bundle(originalExtras)
        // Iterates the original's keys while removing from the copy, so the set being iterated is
        // never changed.
        for (key in originalExtras.keySet()) {
            // Only "google.c.a." keys and "from" are kept.
            if (key.startsWith("google.c.a.") || key == "from") {
                continue
            }
            filteredExtras.remove(key)
        }
        return filteredExtras
    }
}
