// Stands in for androidx.work (work-runtime): WorkManager with unique one-time and periodic work
// under the KEEP policy, the requests and their builders, network constraints and the worker base
// classes. Work runs on the main looper after its initial delay, periodic work again every period,
// so Robolectric's clock drives it.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class ExistingWorkPolicy { KEEP }

enum class ExistingPeriodicWorkPolicy { KEEP }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType) = apply { networkType = type }
        fun build() = Constraints(networkType)
    }

    @Suppress("DEPRECATION")
    internal fun met(context: Context): Boolean = requiredNetworkType == NetworkType.NOT_REQUIRED ||
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}

class WorkerParameters(val runAttemptCount: Int)

abstract class ListenableWorker(val applicationContext: Context, params: WorkerParameters) {
    val runAttemptCount = params.runAttemptCount

    internal abstract fun startWork(): Result

    enum class Result {
        SUCCESS, FAILURE, RETRY;

        companion object {
            fun success() = SUCCESS
            fun failure() = FAILURE
            fun retry() = RETRY
        }
    }
}

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result

    override fun startWork(): Result = runBlocking { doWork() }
}

abstract class Worker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract fun doWork(): Result

    override fun startWork(): Result = doWork()
}

/** A worker class to run; [periodMillis] is 0 for one-time work. */
abstract class WorkRequest(
    internal val workerClass: Class<out ListenableWorker>,
    internal val initialDelayMillis: Long,
    internal val constraints: Constraints,
    internal val periodMillis: Long,
)

class OneTimeWorkRequest private constructor(workerClass: Class<out ListenableWorker>, delayMillis: Long) :
    WorkRequest(workerClass, delayMillis, Constraints(NetworkType.NOT_REQUIRED), 0L) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var delayMillis = 0L
        fun setInitialDelay(duration: Long, unit: TimeUnit) = apply { delayMillis = unit.toMillis(duration) }
        fun build() = OneTimeWorkRequest(workerClass, delayMillis)
    }
}

class PeriodicWorkRequest private constructor(
    workerClass: Class<out ListenableWorker>, delayMillis: Long, constraints: Constraints, periodMillis: Long,
) : WorkRequest(workerClass, delayMillis, constraints, periodMillis) {
    class Builder(private val workerClass: Class<out ListenableWorker>, repeatInterval: Long, unit: TimeUnit) {
        private val periodMillis = unit.toMillis(repeatInterval)
        private var delayMillis = 0L
        private var constraints = Constraints(NetworkType.NOT_REQUIRED)
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun setInitialDelay(duration: Long, unit: TimeUnit) = apply { delayMillis = unit.toMillis(duration) }
        fun build() = PeriodicWorkRequest(workerClass, delayMillis, constraints, periodMillis)
    }
}

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, unit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, repeatInterval, unit)

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val pending = HashSet<String>()

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) = enqueue(name, request)

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) =
        enqueue(name, request)

    // KEEP: while work of that name is pending or running, the new request is dropped.
    private fun enqueue(name: String, request: WorkRequest) {
        synchronized(pending) { if (!pending.add(name)) return }
        post(name, request, request.initialDelayMillis, 0)
    }

    // Unmet constraints and a one-time RETRY try again after 30 s; periodic work comes back each period.
    private fun post(name: String, request: WorkRequest, delayMillis: Long, attempt: Int) {
        handler.postDelayed({
            if (!request.constraints.met(context)) {
                post(name, request, RETRY_MILLIS, attempt)
            } else {
                val result = run(request, attempt)
                when {
                    request.periodMillis > 0 -> post(name, request, request.periodMillis, 0)
                    result == ListenableWorker.Result.RETRY -> post(name, request, RETRY_MILLIS, attempt + 1)
                    else -> synchronized(pending) { pending.remove(name) }
                }
            }
        }, delayMillis)
    }

    private fun run(request: WorkRequest, attempt: Int): ListenableWorker.Result = try {
        request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(attempt)).startWork()
    } catch (e: Exception) {
        Log.w("WorkManager", "Worker ${request.workerClass.simpleName} failed", e)
        ListenableWorker.Result.FAILURE
    }

    companion object {
        private const val RETRY_MILLIS = 30_000L
        private var instance: WorkManager? = null

        /** One instance per application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
