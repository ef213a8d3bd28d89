package unnamed;

import android.view.View;

/**
 * Tooltips from API 26 on, where the view shows them itself.
 */
public final class TooltipApi26 {
    public static void setTooltipText(View view, CharSequence text) {
        view.setTooltipText(text);
    }
}
