package popup;

import android.graphics.Rect;
import android.view.View;

/**
 * A popup showing a menu next to an anchor view, as MenuPopupHelper sets it up.
 */
public abstract class MenuPopupBase {
    /**
     * The area the popup appears to grow from, in the anchor's coordinates; null for the anchor.
     */
    public Rect epicenterBounds;

    public abstract void setMenu(MenuBuilder menu);

    // Called with the dismiss listener of the popup window.
    public abstract void setOnDismissListener(PopupDismissListener listener);

    public abstract void setAnchorView(View anchorView);

    public abstract void setCallback(MenuCallback callback);

    public abstract void setForceShowIcon(boolean forceShowIcon);

    public abstract void setGravity(int gravity);

    public abstract void setShowTransition(boolean animate);

    public abstract void setHorizontalOffset(int offset);

    public abstract void setVerticalOffset(int offset);

    public abstract boolean isShowing();

    public abstract void show();

    public abstract void dismiss();
}
