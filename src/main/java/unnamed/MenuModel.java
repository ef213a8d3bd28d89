package unnamed;

import android.view.Menu;
import android.view.MenuItem;

/**
 * A menu's items and the callback that handles picking one.
 */
public final class MenuModel {
    public final Menu menu;
    public MenuSelectionCallback callback;

    public MenuModel(Menu menu) {
        this.menu = menu;
    }

    // True when the callback handled the pick itself.
    public final boolean performItemAction(MenuItem item) {
        return callback != null && callback.onNavItemSelected(this, item);
    }
}
