package unnamed;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

/**
 * The context marker of a coroutine started undispatched, and its key.
 */
public final class MarkerKeys extends AbstractCoroutineContextElement {
    public static final CoroutineContext.Key<MarkerKeys> undispatched = new CoroutineContext.Key<MarkerKeys>() {
    };

    public MarkerKeys() {
        super(undispatched);
    }
}
