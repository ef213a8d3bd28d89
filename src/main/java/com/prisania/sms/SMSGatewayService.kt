/*
 * Runs a foreground Android service that accepts SMS send requests by intent, dispatches them
 * through the selected SIM, and stores any request it cannot send in a local database queue.
 * onCreate first promotes the service to the foreground and returns early if that fails. It then
 * schedules periodic workers, starts the shared sync loop and drains the queue. onStartCommand
 * routes stop, drain and send intents, and sends flow through submitSms and then sendSms, which
 * serializes dispatch under sendLock. A heartbeat timestamp in device-protected preferences is
 * refreshed on start and after sends, and zeroed on destroy. Unexpected destruction, a system
 * timeout or a refused foreground start schedule a restart.
 */
package com.prisania.sms

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.UserManager
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.AppDatabaseHolder
import unnamed.FeatureFlags
import unnamed.Logger2
import unnamed.NotificationHelper
import unnamed.OutboxManager
import unnamed.PhoneNumbers
import unnamed.SimResolver
import unnamed.SmsGatewayUtils
import unnamed.SmsManagerFactory
import unnamed.SmsRequest
import unnamed.SmsSender
import unnamed.SmsStatus
import unnamed.StatsReceiver
import unnamed.SyncJobHolder

class SMSGatewayService : Service() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the handler logs any
     * uncaught error; onDestroy cancels this scope, which also ends the sync loop launched on it.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            Logger2.logError("SERVICE", "Unhandled coroutine error", throwable, true)
        }
    )
    /**
     * Serializes dispatch so that lastSendTime is read and written by only one send at a time.
     */
    private val sendLock = Mutex()
    @Volatile private var pendingSends = 0
    /**
     * Set before a deliberate stop (stop intent, timeout, refused foreground start) so onDestroy
     * can skip the alert and restart it posts for unexpected kills.
     */
    @Volatile private var stopRequested = false
    /**
     * Lets onStartCommand retry the foreground promotion only when it has not yet succeeded.
     */
    @Volatile private var foregroundActive = false
    /**
     * Wall-clock time of the last successful dispatch; the initial 0 makes the first spacing wait
     * negative, so the first send is not delayed.
     */
    private var lastSendTime = 0L

    /**
     * Registered in onCreate and unregistered in onDestroy; it receives the stats broadcasts that
     * sendSms emits.
     */
    private val statsReceiver = StatsReceiver(this)
    private val queueLock = Mutex()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureNotificationChannels(this)

        // On failure startForegroundSafely has already scheduled a restart and called stopSelf, so
        // none of the setup below runs, including the receiver registration.
        if (!startForegroundSafely()) return

        FeatureFlags.isServiceRunning = true
        GatewayApp.serviceStarter.start(this)
        touchServiceHeartbeat()

        Logger2.debug("SERVICE", "Foreground status established")

        Logger2.logLifecycle("SMSGatewayService", "onCreate")
        Logger2.system("SERVICE", "Initializing SMS Gateway Service (SDK ${Build.VERSION.SDK_INT})")

        // Flushes the outbox off the main thread so onCreate returns without waiting on it.
        scope.launch {
            OutboxManager.enqueueFlush(this@SMSGatewayService)
        }

        Logger2.debug("SERVICE", "Scheduling periodic watchdog (15m)")
        // WorkManager is only touched when the user is unlocked, and getInstance is guarded
        // because it can throw; KEEP leaves an existing schedule in place, so repeated service
        // starts do not reset the 15-minute period.
        if (isUserUnlockedSafely()) {
            val workManager = try {
                WorkManager.getInstance(applicationContext)
            } catch (e: Exception) {
                Logger2.warn("SYSTEM", "WorkManager unavailable: ${e.message}")
                null
            }
            workManager?.enqueueUniquePeriodicWork(
                WATCHDOG_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ServiceWatchdogWorker>(15, TimeUnit.MINUTES).build()
            )
        }

        Logger2.debug("SERVICE", "Scheduling periodic health ping (30m)")
        if (isUserUnlockedSafely()) {
            val workManager = try {
                WorkManager.getInstance(applicationContext)
            } catch (e: Exception) {
                Logger2.warn("SYSTEM", "WorkManager unavailable: ${e.message}")
                null
            }
            // The health ping runs only with a connected network, and its first run is delayed by
            // one minute.
            workManager?.enqueueUniquePeriodicWork(
                "health_ping",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<HealthPingWorker>(30, TimeUnit.MINUTES)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInitialDelay(1, TimeUnit.MINUTES)
                    .build()
            )
        }

        OutboxManager.getStats(this)

        // Start the shared background job only if it is not already running
        synchronized(SyncJobHolder) {
            val job = SyncJobHolder.job
            if (job == null || !job.isActive) {
                // The check and the assignment run under the SyncJobHolder lock, so two threads
                // cannot both start the loop; because the loop runs on this service's scope,
                // onDestroy ends it and a later onCreate finds it inactive and starts it again.
                SyncJobHolder.job = scope.launch(Dispatchers.IO) {
                    SyncJobHolder.runLoop(this@SMSGatewayService)
                }
            }
        }

        // Register stats receiver
        val statsFilter = IntentFilter("com.prisania.sms.ACTION_UPDATE_STATS")
        // From API 33, a runtime receiver must declare whether it is exported; NOT_EXPORTED still
        // receives the package-targeted broadcast sent in sendSms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statsReceiver, statsFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(statsReceiver, statsFilter)
        }
        Logger2.debug("SERVICE", "Stats receiver registered")

        scope.launch {
            // Drains any locally queued messages as soon as the service is up.
            ServiceWatchdogWorker.drain(this@SMSGatewayService, "service start")
        }
    }

    /**
     * Reports the user as unlocked when UserManager is missing or throws, so scheduling proceeds
     * by default.
     */
    private fun isUserUnlockedSafely(): Boolean {
        return try {
            getSystemService(UserManager::class.java)?.isUserUnlocked ?: true
        } catch (_: Exception) {
            true
        }
    }

    // Preferences are kept in device-protected storage so they are readable before unlock
    private fun appPrefs(): SharedPreferences {
        // Reuses this context if it is already device-protected, so the heartbeat and the settings
        // resolve to the same "app_prefs" file before and after unlock.
        val storageContext: Context = if (isDeviceProtectedStorage) this else createDeviceProtectedStorageContext()
        return storageContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    }

    override fun onDestroy() {
        FeatureFlags.isServiceRunning = false
        // Zeroing the heartbeat marks the service as not running for anything that reads this
        // timestamp.
        appPrefs().edit { putLong("service_last_seen", 0L) }

        Logger2.logLifecycle("SMSGatewayService", "onDestroy")
        if (stopRequested) {
            Logger2.warn("SERVICE", "SMS Gateway Service stopped")
        } else {
            Logger2.warn("SERVICE", "SMS Gateway Service destroyed unexpectedly (may be system kill)")
        }

        // Cancelling here makes a send that is waiting in submitSms store its request under
        // NonCancellable before it exits.
        scope.cancel()
        try {
            // Throws when the receiver was never registered, for example after the early return in
            // onCreate; that case is ignored.
            unregisterReceiver(statsReceiver)
        } catch (_: Exception) {
        }

        // Only an unplanned destroy alerts the user and schedules a restart, because planned stops
        // set stopRequested first.
        if (!stopRequested) {
            NotificationHelper.postCriticalAlert(this, "SMS Gateway stopped", "Service stopped unexpectedly. Background tasks may be restricted.")
            SmsGatewayUtils.scheduleServiceRestart(this)
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger2.logLifecycle("SMSGatewayService", "onStartCommand (Action: ${intent?.action})")
        touchServiceHeartbeat()

        // If foreground cannot be established, the service is already stopping, so any send
        // request is written to the local queue synchronously before returning.
        if (!foregroundActive && !startForegroundSafely()) {
            handleSmsSendRequest(intent)
            return START_NOT_STICKY
        }

        // The flag is set before stopSelf so the resulting onDestroy treats the stop as
        // intentional.
        if (intent != null && intent.action == "com.prisania.sms.ACTION_STOP_SERVICE") {
            stopRequested = true
            Logger2.system("SERVICE", "Graceful stop requested via intent")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        if (intent != null && intent.action == "com.prisania.sms.ACTION_DRAIN_QUEUE") {
            val source = intent.getStringExtra("source") ?: "request"
            scope.launch { ServiceWatchdogWorker.drain(this@SMSGatewayService, source) }
            return START_STICKY
        }

        // A null intent, such as on a sticky restart, carries no request.
        if (intent == null) return START_STICKY
        val mobile = intent.getStringExtra("mobile") ?: return START_STICKY
        val msgText = intent.getStringExtra("message")
        val source = intent.getStringExtra("source") ?: "unknown"
        // Whether the backend supplied an id is captured before the fallback is generated; a
        // fallback looks like "<epoch ms>_4821", with the suffix drawn from 1000..9999, and only
        // fallback ids are registered in submitSms.
        val hasBackendMsgId = !intent.getStringExtra("msg_id").isNullOrBlank()
        val msgId = intent.getStringExtra("msg_id")
            ?.takeIf { it.isNotBlank() }
            ?: "${System.currentTimeMillis()}_${(1000..9999).random()}"

        // A null or blank body is dropped without any status update.
        if (msgText.isNullOrBlank()) {
            Logger2.warn("SERVICE", "Ignored SMS request from $source: Message body is empty")
            return START_STICKY
        }

        // Without either permission, the raw, unnormalized number is queued with subId -1 instead
        // of being sent.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger2.logErrorWithDefault(4, "SERVICE", "Permissions missing (SEND_SMS/READ_PHONE_STATE); queued [$msgId] from $source", null)
            scope.launch {
                enqueueLocally(SmsRequest(msgId, mobile, msgText, -1))
            }
            return START_STICKY
        }

        Logger2.debug("SERVICE", "Processing SMS request [$msgId] for $mobile from $source")
        scope.launch {
            submitSms(mobile, msgText, msgId, hasBackendMsgId)
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Logger2.logLifecycle("SMSGatewayService", "onTaskRemoved")
        Logger2.warn("SERVICE", "App removed from recents by user")
        if (appPrefs().getBoolean("isLoginValid", false)) {
            SmsGatewayUtils.scheduleServiceRestart(this)
            Logger2.system("SERVICE", "Restart scheduled after task removal")
        } else {
            Logger2.debug("SERVICE", "No restart scheduled: User not logged in")
        }
    }

    /**
     * Marks the stop as intentional so onDestroy does not alert or schedule a second restart; the
     * restart is scheduled here instead.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Logger2.logError("SERVICE", "System timed out the foreground service (type $fgsType); restarting", null, true)
        stopRequested = true
        SmsGatewayUtils.scheduleServiceRestart(this)
        stopSelf()
    }

    /**
     * Uses notification id 1, and on API 34+ the data-sync service type; on any exception it marks
     * the stop as intentional, schedules a restart, stops itself and returns false.
     */
    private fun startForegroundSafely(): Boolean {
        val notification = NotificationHelper.createServiceNotification(this)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    1,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(1, notification)
            }
            foregroundActive = true
            true
        } catch (e: Exception) {
            foregroundActive = false
            Logger2.logError("SERVICE", "CRITICAL: startForeground refused; stopping service", e, true)
            stopRequested = true
            SmsGatewayUtils.scheduleServiceRestart(this)
            stopSelf()
            false
        }
    }

    /**
     * Unlike the normal path, this does not reject a blank body; it queues the raw number with the
     * saved SIM subscription, blocking the caller because the service is about to stop.
     */
    private fun handleSmsSendRequest(intent: Intent?) {
        if (intent == null) return
        val mobile = intent.getStringExtra("mobile") ?: return
        val msgText = intent.getStringExtra("message") ?: return
        val msgId = intent.getStringExtra("msg_id")
            ?.takeIf { it.isNotBlank() }
            ?: "${System.currentTimeMillis()}_${(1000..9999).random()}"
        val selectedSubId = appPrefs().getInt("sms_sim_sub_id", -1)

        // The service is stopping, so the request is stored before returning
        runBlocking {
            enqueueLocally(SmsRequest(msgId, mobile, msgText, selectedSubId))
        }
    }

    private suspend fun submitSms(
        rawMobile: String,
        msgText: String,
        msgId: String,
        hasBackendMsgId: Boolean
    ) {
        // An unparseable number is marked FAILED and reported, not queued, so it is never retried.
        val normalized = PhoneNumbers.normalize(rawMobile) ?: run {
            Logger2.logErrorWithDefault(12, "SMS", "Invalid mobile number format: $rawMobile", null)
            SmsStatus.FAILED.updateStatus(msgId)
            SmsSender.sendStatus(this, msgId, SmsStatus.FAILED, rawMobile, msgText)
            return
        }

        val selectedSubId = appPrefs().getInt("sms_sim_sub_id", -1)
        val request = SmsRequest(msgId, normalized, msgText, selectedSubId)

        // Registration of a locally generated id is limited to 10 seconds; on timeout the result
        // is ignored and sending still proceeds.
        if (!hasBackendMsgId) {
            withTimeoutOrNull(10_000L.milliseconds) {
                SmsSender.registerMessage(this@SMSGatewayService, msgId, normalized, msgText)
            }
        }

        val sent = try {
            sendSms(request)
        } catch (e: CancellationException) {
            // A stop or destroy cancels the scope while the request waits for sendLock or the
            // spacing delay, so it is stored before the cancellation goes on.
            withContext(NonCancellable) { enqueueLocally(request) }
            throw e
        }
        // False means the SIM was unavailable or the dispatch threw, and either way the request is
        // kept for a later drain.
        if (!sent) {
            enqueueLocally(request)
        }
    }

    /**
     * Keeps the request's id, attempt count and original queue time in the stored row, so a retry
     * does not look like a new message.
     */
    private suspend fun enqueueLocally(request: SmsRequest) {
        Logger2.info("ENQUEUE", "Storing [${request.id}] for ${request.mobile} in local queue")
        AppDatabaseHolder.getInstance(this).getSmsQueueDao().insert(
            QueuedSms(
                mobile = request.mobile,
                message = request.message,
                subscriptionId = request.subId,
                timestamp = request.queuedAt,
                msgId = request.id,
                attempts = request.attempts
            )
        )
    }

    /**
     * Returns true only once the text has been handed to SimResolver.sendText without an
     * exception; sent and delivered outcomes arrive later through the pending intents built below.
     */
    suspend fun sendSms(request: SmsRequest): Boolean {
        // A null result means the selected SIM is not usable, and the message is deliberately not
        // sent from another SIM.
        val resolvedSubId = SimResolver.resolve(this, request.subId, true) ?: run {
            Logger2.warn(
                "SMS",
                "Selected SIM (subId ${request.subId}) is not available; [${request.id}] queued instead of sending from another SIM"
            )

            val prefs = appPrefs()
            val lastAlertAt = prefs.getLong("sim_alert_at", 0L)
            val now = System.currentTimeMillis()
            // Limits alerts to one per hour (3,600,000 ms); for example, an alert posted 30
            // minutes earlier gives 1,800,000, which is not greater, so no new alert is posted.
            if (now - lastAlertAt > 60 * 60 * 1000L) {
                prefs.edit { putLong("sim_alert_at", now) }
                NotificationHelper.postCriticalAlert(
                    this,
                    "Gateway SIM unavailable",
                    "The selected SIM is missing or inactive. Messages are queued until it is back or another SIM is chosen in the app."
                )
            }
            return false
        }

        val smsManager = SmsManagerFactory.forSubscription(this, resolvedSubId)

        val simLabel = SmsManagerFactory.subscriptionInfo(this, resolvedSubId)?.let { info ->
            val slot = info.simSlotIndex + 1
            val carrier = info.displayName ?: info.carrierName ?: "Unknown"
            "SIM $slot: $carrier"
        } ?: run {
            Logger2.debug("SIM", "SIM info missing for $resolvedSubId; using fallback display name")
            "Default SIM"
        }

        // The status intents carry the SIM actually used, since request.subId may still be -1.
        val resolvedRequest = request.copy(subId = resolvedSubId)

        // Recipient tracking runs as its own coroutine, outside sendLock, and is not awaited.
        scope.launch { SmsSender.trackRecipient(this@SMSGatewayService, request.mobile) }

        // Sends are serialized and spaced at least 2 seconds apart
        return sendLock.withLock {
            // For example, a send 500 ms after the previous one waits 1500 ms; the delay holds
            // sendLock, so later sends queue behind it.
            val wait = 2000L - (System.currentTimeMillis() - lastSendTime)
            if (wait > 0) {
                Logger2.debug("SMS", "Spacing: waiting ${wait}ms before [${request.id}]")
                delay(wait)
            }

            try {
                Logger2.debug("SMS", "Dispatching SMS [${request.id}] to ${request.mobile} via $simLabel")
                val sentPi = SmsGatewayUtils.buildStatusIntent(
                    this, SmsSentReceiver::class.java, "com.prisania.sms.ACTION_SMS_SENT", resolvedRequest
                )
                val deliveredPi = SmsGatewayUtils.buildStatusIntent(
                    this, SmsDeliveredReceiver::class.java, "com.prisania.sms.ACTION_SMS_DELIVERED", resolvedRequest
                )
                SimResolver.sendText(
                    smsManager,
                    request.mobile,
                    request.message,
                    sentPi,
                    deliveredPi
                )
                // Updated only after a successful hand-off, so a failed dispatch does not delay
                // the next one.
                lastSendTime = System.currentTimeMillis()
                touchServiceHeartbeat()
                // QUEUED is set at hand-off, not on delivery.
                SmsStatus.QUEUED.updateStatus(request.id)
                // Targeting this package lets the non-exported statsReceiver receive the
                // broadcast.
                sendBroadcast(
                    Intent("com.prisania.sms.ACTION_UPDATE_STATS")
                        .setPackage(packageName)
                        .putExtra("count", 1)
                )
                true
            } catch (throwable: Exception) {
                Logger2.logError(
                    "QUEUE",
                    "Dispatch failed for ${request.mobile} [${request.id}] via $simLabel.",
                    throwable,
                    true
                )
                false
            }
        }
    }

    /**
     * Writes the current time to the same device-protected file that onDestroy zeroes.
     */
    private fun touchServiceHeartbeat() {
        appPrefs().edit { putLong("service_last_seen", System.currentTimeMillis()) }
    }

    companion object {
        private const val WATCHDOG_WORK = "sms_gateway_watchdog"
    }
}
