/*
 * Creates, configures and shows a menu popup anchored to a view, choosing a cascading or a
 * standard style by screen size. getPopup builds the popup once and caches it, copying the
 * helper's anchor, gravity, callback and icon setting into it at that moment. showAt gets the
 * popup, can position it from a point, and shows it. dismiss either closes a showing popup or,
 * once it is closed, drops the cached one and notifies the dismiss listener.
 */
package popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import br.com.torvelio.ixmefen.R;

public class MenuPopupHelper {

  public final Context context;
  public final MenuBuilder menu;
  public final int defStyleAttr;
  public final int defStyleRes;
  public final boolean overflowOnly;
  public View anchorView;
  public int dropDownGravity = Gravity.START;
  public MenuPopupBase popup;
  public PopupWindow.OnDismissListener dismissListener;
  public boolean forceShowIcon;
  public MenuCallback callback;

  public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView, boolean overflowOnly) {
    this(R.attr.actionOverflowMenuStyle, 0, context, anchorView, menu, overflowOnly);
  }

  public MenuPopupHelper(int defStyleAttr, int defStyleRes, Context context, View anchorView, MenuBuilder menu, boolean overflowOnly) {
    this.context = context;
    this.menu = menu;
    this.anchorView = anchorView;
    this.overflowOnly = overflowOnly;
    this.defStyleAttr = defStyleAttr;
    this.defStyleRes = defStyleRes;
  }

  public final MenuPopupBase getPopup() {
    if (popup == null) {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point point = new Point();
      display.getRealSize(point);
      MenuPopupBase popup;
      // Compares the smallest real screen side in pixels against the minimum width for cascading
      // menus. Example: a 600 by 1024 screen gives 600.
      if (Math.min(point.x, point.y) >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width)) {
        popup = new CascadingMenuPopup(defStyleAttr, defStyleRes, context, anchorView, menu, overflowOnly);
      }
      else {
        popup = new StandardMenuPopup(context, anchorView, defStyleAttr, defStyleRes, overflowOnly);
      }
      popup.setMenu(menu);
      popup.setOnDismissListener(popupDismissListener);
      popup.setAnchorView(anchorView);
      popup.setCallback(callback);
      popup.setForceShowIcon(forceShowIcon);
      popup.setGravity(dropDownGravity);
      // Settings changed after this point do not reach the cached popup until dismiss clears it.
      this.popup = popup;
    }
    return popup;
  }

  public final boolean isShowing() {
    return popup != null && popup.isShowing();
  }

  public void dismiss() {
    if (isShowing()) {
      // The window's dismiss listener calls back here once it has gone.
      popup.dismiss();
      return;
    }
    // Clearing the cache makes the next getPopup build a new popup with the current settings.
    popup = null;
    if (dismissListener != null) {
      dismissListener.onDismiss();
    }
  }

  public final void showAt(int x, int y, boolean useOffsets, boolean animate) {
    MenuPopupBase popup = getPopup();
    popup.setShowTransition(animate);

    if (useOffsets) {
      final int absGravity = Gravity.getAbsoluteGravity(dropDownGravity, anchorView.getLayoutDirection());
      // START and END are resolved against the anchor's layout direction first. With right
      // gravity, the x offset moves left by the anchor's width.
      if ((absGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
        x -= anchorView.getWidth();
      }
      popup.setHorizontalOffset(x);
      popup.setVerticalOffset(y);
      // Square of 48dp centred on the show point
      final int halfSize = (int) (context.getResources().getDisplayMetrics().density * 48.0F / 2.0F);
      popup.epicenterBounds = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
    }
    popup.show();
  }

  /**
   * Instance initializers run during construction, so this is ready before any getPopup call and
   * is given to each new popup as its dismiss listener.
   */
  public final PopupDismissListener popupDismissListener = new PopupDismissListener(this);
}
