/*
 * Gives the main activity two coroutine steps, each delegating to a private object. The first
 * binds a ScopedTask to the activity's lifecycle registry. The second loads a pair of SIM states
 * on the IO dispatcher and refreshes the activity only when a state differs from the stored
 * fields.
 */
package unnamed

import com.prisania.sms.MainActivity
import kotlinx.coroutines.coroutineScope

internal object LifecycleObserverJob {

    private object LifecycleObservation {
        // Runs the activity's task bound to its lifecycle unless the lifecycle is already destroyed.
        suspend fun observeLifecycle(mainActivity: MainActivity) {
            val block = ScopedTask(mainActivity, null, 10)
            val lifecycle = mainActivity.lifecycleRegistry
            // A destroyed lifecycle returns early, so no LifecycleTask is started.
            if (lifecycle.state == LifecycleState.DESTROYED) return
            coroutineScope(LifecycleTask(lifecycle, block, null, 6))
        }
    }

    private object SimSlotRefresh {
        // Loads the two values on the dispatcher and refreshes the activity only when they changed.
        suspend fun updateSimSlots(mainActivity: MainActivity) {
            val simStates = CoroutineScopes.runOn(
                IoDispatchers.dispatcher,
                ActivityTask(mainActivity, null, 1)
            ) as Pair<*, *>?
            if (simStates !== null) {
                val secondaryState = (simStates.second as Number).toInt()
                val primaryState = (simStates.first as Number).toInt()
                // For example, stored (1, 2) and loaded (1, 2) return with no refresh. Loaded (1,
                // 3) fails the second check, so both fields are assigned and refreshSimState runs.
                if (primaryState == mainActivity.primarySimState) {
                    if (secondaryState == mainActivity.secondarySimState) return
                }
                // Both fields are stored before refreshSimState is called.
                mainActivity.primarySimState = primaryState
                mainActivity.secondarySimState = secondaryState
                mainActivity.refreshSimState()
            }
        }
    }

    suspend fun observeLifecycle(mainActivity: MainActivity) {
        LifecycleObservation.observeLifecycle(mainActivity)
    }

    suspend fun updateSimSlots(mainActivity: MainActivity) {
        SimSlotRefresh.updateSimSlots(mainActivity)
    }
}
