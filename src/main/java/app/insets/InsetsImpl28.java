/*
 * Adds the display cutout type to the lookup before API 28. Every other type falls through to
 * InsetsImplBase, so the per-side maximum in getInsets also covers the cutout's safe area.
 */
package app.insets;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import app.graphics.Insets;

/**
 * API 28 adds the display cutout.
 */
public class InsetsImpl28 extends InsetsImplBase {
    public InsetsImpl28(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }

    @Override
    Insets getInsetsForType(int type) {
        if (type == DISPLAY_CUTOUT) {
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            // A screen without a cutout gives zero insets.
            if (cutout == null) {
                return Insets.NONE;
            }
            return Insets.of(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        return super.getInsetsForType(type);
    }
}
