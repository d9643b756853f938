/*
 * Adds three types read straight from WindowInsets and turned into the app's Insets. Any other
 * type, including the cutout, goes on to InsetsImpl28.
 */
package app.insets;

import android.view.WindowInsets;

import app.graphics.Insets;

/**
 * API 29 adds the gesture and tappable element insets.
 */
public class InsetsImpl29 extends InsetsImpl28 {
    public InsetsImpl29(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }

    @Override
    Insets getInsetsForType(int type) {
        switch (type) {
            case SYSTEM_GESTURES:
                return toInsets(windowInsets.getSystemGestureInsets());
            case MANDATORY_SYSTEM_GESTURES:
                return toInsets(windowInsets.getMandatorySystemGestureInsets());
            case TAPPABLE_ELEMENT:
                return toInsets(windowInsets.getTappableElementInsets());
            default:
                return super.getInsetsForType(type);
        }
    }

    /**
     * Copies the four sides of the platform Insets. Through Insets.of, an all-zero value becomes
     * the shared Insets.NONE.
     */
    static Insets toInsets(android.graphics.Insets insets) {
        return Insets.of(insets.left, insets.top, insets.right, insets.bottom);
    }
}
