/*
 * Creates a new, empty WindowInsets.Builder each call, for callers to fill.
 */
package unnamed;

import android.view.WindowInsets;

/**
 * Factory for WindowInsets builders.
 */
public final class InsetsBuilders {
    public static WindowInsets.Builder create() {
        return new WindowInsets.Builder();
    }
}
