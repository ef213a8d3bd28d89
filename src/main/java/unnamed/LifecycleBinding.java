/*
 * Ties a coroutine scope to a lifecycle. The context is cancelled at construction if the lifecycle
 * is already destroyed. Otherwise it is cancelled on a state-change callback once the state is at
 * or below DESTROYED, and at that point the binding also unregisters itself.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

public final class LifecycleBinding implements LifecycleObserver, CoroutineScope {
    public final LifecycleRegistry lifecycle;
    public final CoroutineContext coroutineContext;

    public LifecycleBinding(LifecycleRegistry lifecycle, CoroutineContext coroutineContext) {
        this.lifecycle = lifecycle;
        this.coroutineContext = coroutineContext;
        if (lifecycle.state == LifecycleState.DESTROYED) {
            CoroutineScopes.cancel(coroutineContext, null);
        }
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, LifecycleEvent event) {
        LifecycleRegistry lifecycle = this.lifecycle;
        // The check relies on enum ordering, so DESTROYED and any state ordered before it count as
        // finished.
        if (lifecycle.state.compareTo(LifecycleState.DESTROYED) <= 0) {
            lifecycle.removeObserver(this);
            CoroutineScopes.cancel(coroutineContext, null);
        }
    }
}
