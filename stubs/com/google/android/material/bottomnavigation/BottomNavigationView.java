// Stand-in for Material's com.google.android.material.bottomnavigation.BottomNavigationView: a row
// of buttons, one per menu item. A pick goes to the menu's callback (a NotificationParams wrapping
// this view), which reads the listener fields; unless the callback handled it, the item is selected.
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import unnamed.MenuModel;
import unnamed.NotificationParams;

public class BottomNavigationView extends LinearLayout {
    public final MenuModel menu;
    public Object selectedListener;
    public OnItemReselectedListener reselectedListener;
    private int selectedItemId;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        menu = new MenuModel(new PopupMenu(context, this).getMenu());
        menu.callback = new NotificationParams(this);
    }

    // Adds the items of a menu resource; the first one starts selected.
    public void inflateMenu(int resId) {
        new MenuInflater(getContext()).inflate(resId, menu.menu);
        for (int i = 0; i < menu.menu.size(); i++) {
            MenuItem item = menu.menu.getItem(i);
            Button button = new Button(getContext());
            button.setText(item.getTitle());
            button.setAllCaps(false);
            button.setOnClickListener(v -> setSelectedItemId(item.getItemId()));
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        if (menu.menu.size() > 0) {
            markSelected(menu.menu.getItem(0).getItemId());
        }
    }

    public int getSelectedItemId() {
        return selectedItemId;
    }

    // Picks the item the way a tap on it does.
    public void setSelectedItemId(int itemId) {
        MenuItem item = menu.menu.findItem(itemId);
        if (item != null && !menu.performItemAction(item)) {
            markSelected(itemId);
        }
    }

    public void setOnItemSelectedListener(Object listener) {
        selectedListener = listener;
    }

    public interface OnItemReselectedListener {
        void onNavigationItemReselected(MenuItem item);
    }

    private void markSelected(int itemId) {
        selectedItemId = itemId;
        for (int i = 0; i < getChildCount(); i++) {
            boolean selected = menu.menu.getItem(i).getItemId() == itemId;
            getChildAt(i).setSelected(selected);
            getChildAt(i).setAlpha(selected ? 1f : 0.6f);
        }
    }
}
