package app.insets;

import android.view.WindowInsets;

import app.graphics.Insets;

/**
 * Insets before API 28. WindowInsets has no insets per type yet, so the bars and the keyboard are
 * worked out from the system window and stable insets.
 */
public class InsetsImplBase extends InsetsImplWindowed {
    // The bits of WindowInsets.Type, which has no class before API 30.
    static final int STATUS_BARS = 1;
    static final int NAVIGATION_BARS = 1 << 1;
    static final int IME = 1 << 3;
    static final int SYSTEM_GESTURES = 1 << 4;
    static final int MANDATORY_SYSTEM_GESTURES = 1 << 5;
    static final int TAPPABLE_ELEMENT = 1 << 6;
    static final int DISPLAY_CUTOUT = 1 << 7;

    public InsetsImplBase(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }

    // The largest inset on each side over the types in the mask.
    @Override
    public Insets getInsets(int typeMask) {
        Insets result = Insets.NONE;
        for (int type = STATUS_BARS; type <= DISPLAY_CUTOUT; type <<= 1) {
            if ((typeMask & type) != 0) {
                Insets insets = getInsetsForType(type);
                result = Insets.of(Math.max(result.left, insets.left), Math.max(result.top, insets.top),
                        Math.max(result.right, insets.right), Math.max(result.bottom, insets.bottom));
            }
        }
        return result;
    }

    Insets getInsetsForType(int type) {
        Insets system = getSystemInsets();
        Insets stable = rootWindowInsets != null ? rootWindowInsets.impl.getStableInsets() : getStableInsets();
        switch (type) {
            case STATUS_BARS:
                return Insets.of(0, system.top, 0, 0);
            case NAVIGATION_BARS:
                // A shown keyboard is in the bottom system inset too; the stable bottom is the bar
                // alone.
                return Insets.of(system.left, 0, system.right, Math.min(system.bottom, stable.bottom));
            case IME:
                return Insets.of(0, 0, 0, Math.max(0, Math.max(system.bottom, rootHiddenBottom) - stable.bottom));
            default:
                return Insets.NONE;
        }
    }
}
