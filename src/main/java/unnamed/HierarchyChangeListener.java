package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.window.SplashScreenView;

import com.prisania.sms.MainActivity;

/**
 * Watches the decor view for the platform splash view; when it is added its insets are worked
 * out and the watch ends.
 */
public final class HierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {
    public final MainActivity activity;

    public HierarchyChangeListener(SplashScreenSetup setup, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        if (child instanceof SplashScreenView) {
            SplashScreenSetup.applyInsets((SplashScreenView) child);
            ((ViewGroup) activity.getWindow().getDecorView()).setOnHierarchyChangeListener(null);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
    }
}
