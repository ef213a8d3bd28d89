package unnamed;

import android.content.Context;

/**
 * App-op helpers.
 */
public final class AppOpsCompat {
    /** The package name the context's app ops are checked under. */
    public static String getOpPackageName(Context context) {
        return context.getOpPackageName();
    }
}
