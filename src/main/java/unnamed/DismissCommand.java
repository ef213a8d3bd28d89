package unnamed;

import android.view.View;

/**
 * Dismisses a view by sliding it out (the accessibility dismiss action of a swipe-dismiss view).
 */
public interface DismissCommand {
    boolean slideOutView(View view);
}
