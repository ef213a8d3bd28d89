/*
 * Hosts every screen of the gateway app in one activity. Bottom navigation picks a screen name,
 * showScreen inflates that screen's layout into the container, and a bind method wires its views.
 * Each activity callback is mirrored into lifecycleRegistry, which ends the main-thread coroutine
 * scope on destroy. Settings, the chosen SIM, the test SMS state and the sign-in live in one
 * device-protected SharedPreferences file. A listener on that file and one on Logger2 redraw the
 * setup or log screen when their data changes, and the current screen name survives recreation
 * through the saved instance state.
 */
package com.prisania.sms

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import unnamed.FeatureFlags
import unnamed.IoDispatchers
import unnamed.LifecycleBinding
import unnamed.LifecycleEvent
import unnamed.LifecycleObserverJob
import unnamed.LifecycleOwner
import unnamed.LifecycleRegistry
import unnamed.Logger2
import unnamed.MainNavigationListener
import unnamed.NotificationHelper
import unnamed.OutboxManager
import unnamed.PhoneNumbers
import unnamed.SmsGatewayUtils
import unnamed.SmsManagerFactory
import unnamed.SplashScreenSetup
import unnamed.ThemeHelper
import unnamed.TokenRefreshCoroutine

/**
 * The app's only activity: splash, bottom navigation and the home, setup, log and account
 * screens. Extra open_tab ("home", "setup", "log", "account") picks the screen to open.
 */
class MainActivity : Activity(), LifecycleOwner {
    /**
     * Fed by each activity callback below; the scope and LifecycleObserverJob observe it.
     */
    val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * Public and not written in this class; refreshSimState shows both through simStateName, so
     * until they are set both read "unknown".
     */
    var primarySimState = TelephonyManager.SIM_STATE_UNKNOWN
    var secondarySimState = TelephonyManager.SIM_STATE_UNKNOWN

    /**
     * Posts to the main looper; it backs the scope's dispatcher and the delayed home refresh.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // Cancelled when the lifecycle reaches DESTROYED; runs on the main thread.
    private val scope = LifecycleBinding(
        lifecycleRegistry,
        SupervisorJob() + Executor { mainHandler.post(it) }.asCoroutineDispatcher()
    )
    /**
     * Device-protected storage, like the database in AppDatabaseHolder, so the file can be read
     * before the user first unlocks the device.
     */
    private val prefs: SharedPreferences by lazy {
        createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    }
    private lateinit var container: FrameLayout
    private lateinit var nav: BottomNavigationView
    /**
     * Every listener and delayed refresh checks this name, so it only touches views of the screen
     * that is actually inflated.
     */
    private var screen = "home"

    // Logger2 and SharedPreferences hold listeners weakly, so the activity keeps them.
    private val logListener: (String?, String?) -> Unit = { _, _ -> if (screen == "log") showLogLines() }
    /**
     * Only a change to "test_state" redraws, and only on setup, so the sent and delivered results
     * recorded by TestSmsReceiver appear as they arrive.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "test_state" && screen == "setup") showTestState()
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before Activity sees it, so every resource lookup in this
        // activity goes through ThemeHelper's wrapper.
        super.attachBaseContext(ThemeHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Switches away from the splash theme before super.onCreate and setContentView, so the
        // layout inflates with the theme meant for after the splash.
        SplashScreenSetup(this).applyTheme()
        super.onCreate(savedInstanceState)
        // The scope observes the registry before ON_CREATE is sent, so it sees every event up to
        // ON_DESTROY, when it is cancelled.
        lifecycleRegistry.addObserver(scope)
        lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_CREATE)
        setContentView(R.layout.activity_main)
        container = find(R.id.screen_container)
        nav = find(R.id.bottom_nav)
        nav.inflateMenu(R.menu.bottom_nav)
        nav.setOnItemSelectedListener(MainNavigationListener(this))
        // Balanced by the unregister call in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // Runs in the lifecycle-bound scope, so it ends with the activity.
        scope.launch { LifecycleObserverJob.observeLifecycle(this@MainActivity) }
        // The saved screen wins over the intent extra, which wins over home. For example, after a
        // rotation on the log screen, log reopens even if the intent asked for setup.
        openTab(savedInstanceState?.getString("screen") ?: intent.getStringExtra("open_tab") ?: "home")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then see the new extras; an intent without open_tab leaves the
        // current screen as it is.
        setIntent(intent)
        intent.getStringExtra("open_tab")?.let { openTab(it) }
    }

    // Selects the screen's navigation item, which shows the screen.
    private fun openTab(tab: String) {
        // Any unknown name, such as "settings", falls to home.
        nav.selectedItemId = when (tab) {
            "setup" -> R.id.nav_setup
            "log" -> R.id.nav_log
            "account" -> R.id.nav_account
            else -> R.id.nav_home
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_RESUME)
        // Home is rebuilt on each resume, so its service state and stats are current after
        // returning to the app; other screens stay as they were.
        if (screen == "home") showScreen("home")
    }

    override fun onPause() {
        // Pause and stop are sent before super, the reverse order of start and resume, so
        // observers see them while the activity is still active.
        lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_DESTROY)
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        // Cleared only while Logger2 still holds this activity's listener, so a listener
        // registered since by another instance stays in place.
        if (Logger2.logListener?.get() === logListener) Logger2.logListener = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to reopen the same screen.
        outState.putString("screen", screen)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rebinds setup so the permission line, the grant button and the SIM list reflect the
        // user's answer; the request code is not checked.
        if (screen == "setup") showScreen("setup")
    }

    /**
     * The non-null assertion makes a missing view id throw when the screen is bound.
     */
    private fun <T : View> find(id: Int): T = findViewById<T>(id)!!

    /** Shows "home", "setup", "log" or "account" in the content area. */
    fun showScreen(name: String) {
        // Set before binding, because refreshSimState and the listeners check it.
        screen = name
        if (name != "log" && Logger2.logListener?.get() === logListener) Logger2.logListener = null
        // The old screen's views are removed first, so find looks up ids only in the newly
        // inflated layout.
        container.removeAllViews()
        when (name) {
            "setup" -> {
                layoutInflater.inflate(R.layout.screen_setup, container)
                bindSetup()
            }
            "log" -> {
                layoutInflater.inflate(R.layout.screen_log, container)
                bindLog()
            }
            "account" -> {
                layoutInflater.inflate(R.layout.screen_account, container)
                bindAccount()
            }
            else -> {
                layoutInflater.inflate(R.layout.screen_home, container)
                bindHome()
            }
        }
    }

    private fun bindHome() {
        val stats = OutboxManager.getStats(this)
        find<TextView>(R.id.service_state).text =
            if (FeatureFlags.isServiceRunning) "Gateway service running" else "Gateway service stopped"
        // A lastCommandTime of 0 means no command yet; otherwise it is shown relative to now at
        // minute resolution, for example "3 minutes ago".
        val lastCommand = if (stats.lastCommandTime > 0) {
            DateUtils.getRelativeTimeSpanString(stats.lastCommandTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        } else {
            "none yet"
        }
        find<TextView>(R.id.stats_text).text = "Messages in progress: ${stats.activeCount}\nLast command: $lastCommand"
        find<Button>(R.id.start_service).setOnClickListener {
            GatewayApp.serviceStarter.start(this)
            refreshHomeSoon()
        }
        find<Button>(R.id.stop_service).setOnClickListener {
            // A stopped service is left alone: starting it only to stop it would run its start-up drain.
            if (FeatureFlags.isServiceRunning) {
                NotificationHelper.startForegroundServiceCompat(
                    this, Intent(this, SMSGatewayService::class.java).setAction("com.prisania.sms.ACTION_STOP_SERVICE")
                )
            }
            refreshHomeSoon()
        }
    }

    // The service changes its state after the command is handled, so home is shown again a second later.
    private fun refreshHomeSoon() {
        // The check runs when the post fires, so switching screens or destroying the activity
        // within the second turns the refresh into a no-op.
        mainHandler.postDelayed({ if (screen == "home" && !isDestroyed) showScreen("home") }, 1000L)
    }

    private fun bindSetup() {
        // Each permission is checked through SmsGatewayUtils.checkAppOp; only those not granted
        // stay in missing.
        val missing = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
            .filter { SmsGatewayUtils.checkAppOp(this, it) != PackageManager.PERMISSION_GRANTED }
        // For example, with SMS and notifications denied this reads "Missing permissions:
        // SEND_SMS, POST_NOTIFICATIONS".
        find<TextView>(R.id.permission_state).text =
            if (missing.isEmpty()) "All permissions granted"
            else "Missing permissions: " + missing.joinToString { it.substringAfterLast('.') }
        find<Button>(R.id.grant_permissions).apply {
            // Asks only for the missing permissions, and the button is disabled when none are
            // missing.
            isEnabled = missing.isNotEmpty()
            setOnClickListener { requestPermissions(missing.toTypedArray(), 1) }
        }
        refreshSimState()
        val themeGroup = find<RadioGroup>(R.id.theme_group)
        themeGroup.check(
            when (prefs.getInt("theme_mode", -1)) {
                1 -> R.id.theme_light
                2 -> R.id.theme_dark
                else -> R.id.theme_system
            }
        )
        themeGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.theme_light -> 1
                R.id.theme_dark -> 2
                else -> -1
            }
            prefs.edit().putInt("theme_mode", mode).apply()
            ThemeHelper.applyThemeMode(mode)
            // The new theme is applied when the activity is rebuilt; the saved screen name brings
            // the user back to setup.
            recreate()
        }
        find<Button>(R.id.send_test).setOnClickListener { sendTestSms() }
        showTestState()
    }

    /** Shows the SIM slot states and the SIMs to choose from on the setup screen. */
    fun refreshSimState() {
        // The SIM views exist only on the setup screen.
        if (screen != "setup") return
        find<TextView>(R.id.sim_state).text =
            "SIM 1: ${simStateName(primarySimState)} · SIM 2: ${simStateName(secondarySimState)}"
        val group = find<RadioGroup>(R.id.sim_group)
        // The list is rebuilt on each call, so the old buttons must go first.
        group.removeAllViews()
        // Without READ_PHONE_STATE the subscription list is empty and no SIM buttons appear.
        val subscriptions = if (SmsGatewayUtils.checkAppOp(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            getSystemService(SubscriptionManager::class.java)!!.activeSubscriptionInfoList.orEmpty()
        } else {
            emptyList()
        }
        // -1 means no SIM has been chosen, so no button is checked.
        val chosen = prefs.getInt("sms_sim_sub_id", -1)
        for (info in subscriptions) {
            // Same label as the service uses: simSlotIndex is zero-based, so slot 0 is "SIM 1".
            val label = "SIM ${info.simSlotIndex + 1}: ${info.displayName ?: info.carrierName ?: "Unknown"}"
            val button = RadioButton(this)
            button.text = label
            group.addView(button)
            // Checks only the button whose subscription id equals the stored one.
            button.isChecked = info.subscriptionId == chosen
            button.setOnClickListener { chooseSim(info.subscriptionId, label) }
        }
    }

    /**
     * PIN and PUK locks both show as "locked"; any state not listed shows as "not ready".
     */
    private fun simStateName(state: Int): String = when (state) {
        TelephonyManager.SIM_STATE_READY -> "ready"
        TelephonyManager.SIM_STATE_ABSENT -> "absent"
        TelephonyManager.SIM_STATE_PIN_REQUIRED, TelephonyManager.SIM_STATE_PUK_REQUIRED -> "locked"
        TelephonyManager.SIM_STATE_UNKNOWN -> "unknown"
        else -> "not ready"
    }

    // Stores the SIM for sending and shows its label in the running service's notification.
    private fun chooseSim(subId: Int, label: String) {
        // The label is stored next to the subscription id so that other code can show it without
        // looking the SIM up again.
        prefs.edit().putInt("sms_sim_sub_id", subId).putString("sms_sim_label", label).apply()
        Logger2.info("SETUP", "SMS SIM set to $label")
        if (FeatureFlags.isServiceRunning) {
            getSystemService(NotificationManager::class.java)!!.notify(1, NotificationHelper.createServiceNotification(this))
        }
    }

    // Sends a test SMS from the chosen SIM; TestSmsReceiver records its sent and delivered reports.
    private fun sendTestSms() {
        val input = find<EditText>(R.id.test_number)
        // normalize gives null for input it can't read as a number; the field shows an error and
        // no test state is written.
        val number = PhoneNumbers.normalize(input.text.toString())
        if (number == null) {
            input.error = "Enter a valid phone number"
            return
        }
        // The previous result code is removed, so an older failure code can't show against this
        // test; test_at records the start time.
        prefs.edit().putString("test_state", "sending").putLong("test_at", System.currentTimeMillis()).remove("test_code").apply()
        // Separate actions and request codes keep the sent and delivered PendingIntents apart;
        // FLAG_UPDATE_CURRENT reuses each one across tests.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val sent = PendingIntent.getBroadcast(
            this, 10, Intent(this, TestSmsReceiver::class.java).setAction("com.prisania.sms.ACTION_TEST_SENT"), flags
        )
        val delivered = PendingIntent.getBroadcast(
            this, 11, Intent(this, TestSmsReceiver::class.java).setAction("com.prisania.sms.ACTION_TEST_DELIVERED"), flags
        )
        try {
            SmsManagerFactory.forSubscription(this, prefs.getInt("sms_sim_sub_id", -1))
                .sendTextMessage(number, null, "SMS Gateway test message", sent, delivered)
            Logger2.info("SMS", "Test SMS handed to the network for $number")
        } catch (e: Exception) {
            // A send that throws is marked failed at once, and prefsListener redraws the result.
            prefs.edit().putString("test_state", "failed").apply()
            Logger2.logError("SMS", "Test SMS could not be sent", e, true)
        }
    }

    private fun showTestState() {
        val state = prefs.getString("test_state", "")
        // Whole tenths of a second, rounded down: 2345 ms becomes 23 and then 2.3 s.
        val seconds = prefs.getLong("test_ms", 0L) / 100L / 10.0
        find<TextView>(R.id.test_result).text = when (state) {
            "" -> "No test SMS sent yet"
            "sent", "delivered" -> "Test SMS $state after $seconds s"
            "failed" -> "Test SMS failed" + if (prefs.contains("test_code")) " (result code ${prefs.getInt("test_code", 0)})" else ""
            else -> "Test SMS $state"
        }
    }

    private fun bindLog() {
        showLogLines()
        // Logger2 holds the listener weakly; the logListener field keeps it alive while this
        // activity exists.
        Logger2.logListener = WeakReference(logListener)
        find<Button>(R.id.clear_log).setOnClickListener { Logger2.clearEntries() }
    }

    // Shows the buffer as Logger2.getLogLines() gives it, again after each change (the listener runs
    // on the main thread). Phone numbers are masked on screen; the buffer keeps them as logged.
    private fun showLogLines() {
        find<TextView>(R.id.log_text).text =
            Logger2.getLogLines().joinToString("\n") { Logger2.maskPhoneNumbers(it.toString()) }
        val scroll = find<ScrollView>(R.id.log_scroll)
        // Scrolling is posted so it runs after the new text is laid out, keeping the newest line
        // in view.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun bindAccount() {
        val accountId = prefs.getString("accountId", null)
        // Counts as signed in only with a non-blank account id and the login flag set.
        val signedIn = !accountId.isNullOrBlank() && prefs.getBoolean("isLoginValid", false)
        val accountState = find<TextView>(R.id.account_state)
        accountState.text = if (signedIn) "Signed in as $accountId" else "Not signed in"
        val input = find<EditText>(R.id.account_id)
        find<Button>(R.id.sign_in).setOnClickListener {
            val id = input.text.toString().trim()
            // Input is trimmed first, so spaces alone are rejected.
            if (id.isEmpty()) {
                accountState.text = "Enter an account id to sign in"
                input.error = "Account id required"
            } else {
                signIn(id)
            }
        }
        find<Button>(R.id.sign_out).apply {
            isEnabled = signedIn
            setOnClickListener { signOut() }
        }
    }

    // The sign-in is local; the stored push token is then synced for the account.
    private fun signIn(accountId: String) {
        prefs.edit().putString("accountId", accountId).putBoolean("isLoginValid", true).apply()
        Logger2.info("ACCOUNT", "Signed in as $accountId")
        // Launched on the IoDispatchers scope with the application context, so the token sync is
        // not tied to this activity.
        IoDispatchers.scope.launch(block = TokenRefreshCoroutine(applicationContext, null, 0))
        showScreen("account")
    }

    private fun signOut() {
        // Removes the id and clears the flag, so bindAccount shows "Not signed in" and disables
        // sign-out.
        prefs.edit().remove("accountId").putBoolean("isLoginValid", false).apply()
        Logger2.info("ACCOUNT", "Signed out")
        showScreen("account")
    }
}
