package app.insets;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Window insets of views.
 */
public final class ViewInsets {
    private ViewInsets() {
    }

    // The insets of the view's whole window, or null while the view is not attached.
    public static InsetsCompat getRootWindowInsets(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        WindowInsets insets = view.getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        InsetsCompat compat = new InsetsCompat(insets);
        // These are the root's own insets, so they are their own root.
        compat.impl.setRootWindowInsets(compat);
        compat.impl.copyRootViewBounds(view.getRootView());
        return compat;
    }
}
