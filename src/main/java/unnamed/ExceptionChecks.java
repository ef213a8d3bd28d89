package unnamed;

import android.app.ForegroundServiceStartNotAllowedException;

/**
 * Classifies service start failures. Callers check for Android 12+ first.
 */
public final class ExceptionChecks {
    private ExceptionChecks() {
    }

    // True when the OS refused a foreground service start from the background.
    public static boolean isForegroundRestricted(Exception e) {
        return e instanceof ForegroundServiceStartNotAllowedException;
    }
}
