package popup;

import android.content.Context;
import android.view.View;

/**
 * The menu popup MenuPopupHelper picks for wider screens. This app's menus have no submenus, so
 * the cascade is a single list: the standard popup, given its menu up front.
 */
public final class CascadingMenuPopup extends StandardMenuPopup {
    public CascadingMenuPopup(int defStyleAttr, int defStyleRes, Context context, View anchorView, MenuBuilder menu, boolean overflowOnly) {
        super(context, anchorView, defStyleAttr, defStyleRes, overflowOnly);
        setMenu(menu);
    }
}
