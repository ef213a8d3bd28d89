package unnamed;

import android.view.MenuItem;

/**
 * Told when an item of a MenuModel is picked; true means the pick was handled and the item is
 * not selected.
 */
public interface MenuSelectionCallback {
    boolean onNavItemSelected(MenuModel menu, MenuItem item);

    void onNavigationCleared(MenuModel menu);
}
