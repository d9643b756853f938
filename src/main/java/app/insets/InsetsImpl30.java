package app.insets;

import android.view.View;
import android.view.WindowInsets;

import app.graphics.Insets;

/**
 * From API 30 WindowInsets gives the insets of each type itself.
 */
public class InsetsImpl30 extends InsetsImpl29 {
    public static final InsetsCompat CONSUMED = new InsetsCompat(WindowInsets.CONSUMED);

    public InsetsImpl30(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }

    @Override
    public Insets getInsets(int typeMask) {
        return toInsets(windowInsets.getInsets(typeMask));
    }

    // The keyboard is in the window insets themselves, so the root view's bounds are not needed.
    @Override
    public void copyRootViewBounds(View rootView) {
    }
}
