package popup;

import android.widget.PopupWindow;

/**
 * Tells the helper when its popup window has gone, however it was closed.
 */
public final class LayoutListener implements PopupWindow.OnDismissListener {
    public final MenuPopupHelper helper;

    public LayoutListener(MenuPopupHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onDismiss() {
        helper.dismiss();
    }
}
