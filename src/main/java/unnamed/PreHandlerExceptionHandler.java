/*
 * Coroutine exception handler that acts only on API 26 and 27. On those versions it passes each
 * exception to the platform's uncaught-exception pre-handler, which it reaches by reflection
 * through Thread.getUncaughtExceptionPreHandler. On every other version handleException does
 * nothing.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerExceptionHandler extends kotlin.coroutines.AbstractCoroutineContextElement implements ExceptionHandlerElement {
    /**
     * Starts as this, meaning the lookup has not happened yet. After the first lookup it holds
     * either the Method or null, so a failed lookup is also cached and never retried. volatile
     * makes the cached value visible to other threads.
     */
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        super(kotlinx.coroutines.CoroutineExceptionHandler.Key);
    }

    @Override
    public final void handleException(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        Object preHandler;
        Method method;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            preHandler = _preHandler;
            if (preHandler != this) {
                method = (Method)preHandler;
            } else {
                try {
                    // Look up the platform's uncaught-exception pre-handler once and cache it.
                    method = Thread.class.getDeclaredMethod(
                        "getUncaughtExceptionPreHandler");
                    if (!Modifier.isPublic(method.getModifiers())
                        || !Modifier.isStatic(method.getModifiers())
                    ) {
                        method = null;
                    }
                } catch (Throwable e) {
                    method = null;
                }
                _preHandler = method;
            }

            // invoke(null) works because the method was checked to be static. If no handler comes
            // back, the exception is not passed on here.
            preHandler = method != null ? method.invoke(null) : null;
            Thread.UncaughtExceptionHandler handler = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler)preHandler : null;
            if (handler != null)
                handler.uncaughtException(Thread.currentThread(), throwable);
        }


    }
}
