/*
 * Exposes GlobalScope as the app's shared coroutine scope.
 */
package unnamed;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.GlobalScope;

/**
 * The application-wide scope.
 */
public final class AppScopes {
    public static final CoroutineScope global = GlobalScope.INSTANCE;
}
