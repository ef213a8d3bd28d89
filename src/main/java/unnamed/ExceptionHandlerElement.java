package unnamed;

import java.lang.reflect.InvocationTargetException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * A coroutine exception handler that needs only the throwable; the context form hands on to it.
 */
public interface ExceptionHandlerElement extends CoroutineExceptionHandler {
    void handleException(Throwable throwable) throws IllegalAccessException, InvocationTargetException;

    @Override
    default void handleException(CoroutineContext context, Throwable throwable) {
        try {
            handleException(throwable);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
