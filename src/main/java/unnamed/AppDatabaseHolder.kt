/*
 * Builds the app database on first use and shares one instance through double-checked locking.
 */
package unnamed

import android.content.Context
import com.prisania.sms.AppDatabase

/** Holds the app's one database, built on first use in device-protected storage. */
class AppDatabaseHolder {
    companion object {
        /**
         * Volatile, so a thread that skips the lock sees a fully built database.
         */
        @Volatile
        private var database: AppDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): AppDatabase = database ?: synchronized(this) {
            // Checked again inside the lock, so two racing first calls build only once.
            database ?: (SmsGatewayUtils.buildDatabase(
                context.applicationContext.createDeviceProtectedStorageContext(),
                AppDatabase::class.java, "sms_gateway.db"
            ).build() as AppDatabase).also { database = it }
        }
    }
}
