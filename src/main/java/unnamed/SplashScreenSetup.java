/*
 * Splash-screen setup for MainActivity. applyTheme switches the activity to the theme named by the
 * postSplashScreenTheme attribute. Below API 33 it also installs the hierarchy listener on the
 * window's decor view. applyInsets is a static helper that asks the splash view's root to compute
 * system window insets.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.window.SplashScreenView;

import com.prisania.sms.MainActivity;
import com.prisania.sms.R;

public final class SplashScreenSetup extends AbstractSplashSetup {
    public final HierarchyChangeListener hierarchyListener;

    public SplashScreenSetup(MainActivity activity) {
        super(activity);
        // Built once, with both this setup and the activity, and then reused by applyTheme.
        this.hierarchyListener = new HierarchyChangeListener(this, activity);
    }

    @Override
    public final void applyTheme() {
        MainActivity activity = this.activity;
        Resources.Theme theme = activity.getTheme();
        TypedValue value = new TypedValue();
        // Switch to the theme declared for after the splash screen.
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, value, true)) {
            int resourceId = value.resourceId;
            // A resourceId of 0 means the attribute does not point to a theme resource, so the
            // current theme is kept.
            if (resourceId != 0) {
                activity.setTheme(resourceId);
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ((ViewGroup) activity.getWindow().getDecorView()).setOnHierarchyChangeListener(hierarchyListener);
        }
    }

    public static void applyInsets(SplashScreenView view) {
        WindowInsets insets = InsetsBuilders.create().build();
        Rect localInsets = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        WindowInsets root = view.getRootView().computeSystemWindowInsets(insets, localInsets);
        if (insets == root) {
            localInsets.isEmpty();
        }
    }
}
