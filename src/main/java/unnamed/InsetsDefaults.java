package unnamed;

import android.os.Build;
import android.view.WindowInsets;

/**
 * Defaults for window-insets handling: value is the inset types applied by default, the system
 * bars (inset types exist from API 30; none before).
 */
public final class InsetsDefaults {
    public static final int value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.Type.systemBars() : 0;
}
