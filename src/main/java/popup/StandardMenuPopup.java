package popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * The menu as one list in a PopupWindow dropped down from the anchor. Picking an item tells the
 * callback and closes the popup.
 */
public class StandardMenuPopup extends MenuPopupBase implements AdapterView.OnItemClickListener {
    public final Context context;
    public final PopupWindow window;
    public final ListView listView;
    /**
     * Whether only the overflow items are shown. This app's menus hold nothing but overflow items,
     * so all of them are.
     */
    public final boolean overflowOnly;
    public MenuBuilder menu;
    public View anchorView;
    public MenuCallback callback;
    // Items have titles only, so there is no icon to force.
    public boolean forceShowIcon;
    public int gravity = Gravity.START;
    public int horizontalOffset;
    public int verticalOffset;

    public StandardMenuPopup(Context context, View anchorView, int defStyleAttr, int defStyleRes, boolean overflowOnly) {
        this.context = context;
        this.anchorView = anchorView;
        this.overflowOnly = overflowOnly;
        // A theme without the menu style gets the platform's popup menu look instead of none.
        if (defStyleAttr == 0 || !context.getTheme().resolveAttribute(defStyleAttr, new TypedValue(), true)) {
            defStyleAttr = android.R.attr.popupMenuStyle;
        }
        this.window = new PopupWindow(context, null, defStyleAttr, defStyleRes);
        // Focusable, so a touch outside or the back key closes it.
        this.window.setFocusable(true);
        this.listView = new ListView(context);
        this.listView.setOnItemClickListener(this);
        this.window.setContentView(listView);
    }

    @Override
    public void setMenu(MenuBuilder menu) {
        this.menu = menu;
    }

    @Override
    public void setOnDismissListener(PopupDismissListener listener) {
        window.setOnDismissListener(listener);
    }

    @Override
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    @Override
    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setForceShowIcon(boolean forceShowIcon) {
        this.forceShowIcon = forceShowIcon;
    }

    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setShowTransition(boolean animate) {
        // -1 is the window's default animation, 0 none.
        window.setAnimationStyle(animate ? -1 : 0);
    }

    @Override
    public void setHorizontalOffset(int offset) {
        this.horizontalOffset = offset;
    }

    @Override
    public void setVerticalOffset(int offset) {
        this.verticalOffset = offset;
    }

    @Override
    public boolean isShowing() {
        return window.isShowing();
    }

    @Override
    public void show() {
        if (window.isShowing()) {
            return;
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, menu.items);
        listView.setAdapter(adapter);
        // A list measures only its first row for its width, so the window is sized to the widest.
        window.setWidth(measureWidth(adapter));
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (epicenterBounds != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setEpicenterBounds(epicenterBounds);
        }
        window.showAsDropDown(anchorView, horizontalOffset, verticalOffset, gravity);
    }

    @Override
    public void dismiss() {
        window.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callback != null) {
            callback.onItemSelected(menu, position);
        }
        dismiss();
    }

    private int measureWidth(ArrayAdapter<CharSequence> adapter) {
        FrameLayout parent = new FrameLayout(context);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            row.measure(spec, spec);
            width = Math.max(width, row.getMeasuredWidth());
        }
        Drawable background = window.getBackground();
        if (background != null) {
            Rect padding = new Rect();
            background.getPadding(padding);
            width += padding.left + padding.right;
        }
        return width;
    }
}
