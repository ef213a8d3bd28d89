package unnamed;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The app's theme mode (theme_mode: -1 follow the system, 1 light, 2 dark). Activities pick it up
 * through wrap() when they attach their context.
 */
public final class ThemeHelper {
    public static volatile int themeMode = -1;

    public static void applyThemeMode(int mode) {
        themeMode = mode;
    }

    // Returns base unchanged when following the system, else a context with the night bit forced.
    public static Context wrap(Context base) {
        int mode = themeMode;
        if (mode != 1 && mode != 2) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (mode == 2 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return base.createConfigurationContext(config);
    }
}
