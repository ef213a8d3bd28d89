package unnamed;

import kotlin.Result;

/**
 * Reads a raw kotlin.Result value (what resumeWith receives).
 */
public final class ResultUtils {
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
