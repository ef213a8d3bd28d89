/*
 * Ties a block's run to a lifecycle registry: an observer starts a job on ON_START and cancels it
 * on ON_STOP, while the caller stays suspended until ON_DESTROY.
 */
package unnamed

import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs [block] each time [lifecycle] reaches STARTED and cancels it when it falls back to CREATED;
 * returns once the lifecycle is destroyed.
 */
class LifecycleTask(
    private val lifecycle: LifecycleRegistry,
    private val block: suspend (CoroutineScope) -> Any?,
    unused: kotlin.coroutines.Continuation<*>?,
    kind: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var job: Job? = null
        var observer: LifecycleObserver? = null
        try {
            // Suspends until the observer resumes it on ON_DESTROY; if the caller is cancelled
            // first, the finally block still cleans up.
            suspendCancellableCoroutine<Unit> { cont ->
                observer = LifecycleObserver { _, event ->
                    when (event) {
                        LifecycleEvent.ON_START -> job = scope.launch { block(this) }
                        LifecycleEvent.ON_STOP -> { job?.cancel(); job = null }
                        LifecycleEvent.ON_DESTROY -> cont.resume(Unit)
                        else -> {}
                    }
                }
                lifecycle.addObserver(observer!!)
                // The observer only hears later events, so a lifecycle already STARTED or RESUMED
                // needs its job launched here.
                if (lifecycle.state >= LifecycleState.STARTED) job = scope.launch { block(this) }
            }
        } finally {
            // Stops a job still running when destruction or cancellation ends the wait.
            job?.cancel()
            // Removing the observer keeps a later ON_START from launching a job after this
            // returns.
            observer?.let { lifecycle.removeObserver(it) }
        }
    }
}
