/*
 * Lets a caller read and set a button drawable's tint list, and set its tint blend mode.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface CompoundButtonTintable {
    ColorStateList getSupportButtonTintList();

    void setSupportButtonTintList(ColorStateList colorStateList);

    void setSupportButtonTintMode(PorterDuff.Mode mode);
}
