package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Whether the window's decor fits the system windows, on API 35 and on API 30-34.
 */
public final class WindowCompatImpl {
    public static void setDecorFitsApi35(Window window, boolean decorFits) {
        window.setDecorFitsSystemWindows(decorFits);
    }

    // API 30-34 also keep the decor's LAYOUT_STABLE flag in step, so legacy insets stay stable.
    public static void setDecorFitsApi30(Window window, boolean decorFits) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(decorFits ? flags & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                : flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setDecorFitsSystemWindows(decorFits);
    }
}
