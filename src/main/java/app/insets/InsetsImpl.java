package app.insets;

import android.graphics.Rect;
import android.view.View;

import app.graphics.Insets;

import java.util.Objects;

/**
 * The insets behind an InsetsCompat. This base has no WindowInsets and so no insets at all; the
 * subclasses read them for their API level.
 */
public class InsetsImpl {
    public static final InsetsCompat CONSUMED = new InsetsCompat();

    public final InsetsCompat host;
    /**
     * The insets of the whole window, when known. Levels before 30 take the stable insets from
     * them, as a child's own may have been consumed.
     */
    public InsetsCompat rootWindowInsets;
    /**
     * How much of the root view's bottom lies outside the window's visible frame. Before API 30 a
     * keyboard that pans the window shows only here.
     */
    public int rootHiddenBottom;

    public InsetsImpl(InsetsCompat host) {
        this.host = host;
    }

    public Insets getInsets(int typeMask) {
        return Insets.NONE;
    }

    public Insets getSystemInsets() {
        return Insets.NONE;
    }

    // The insets with all system bars shown and no keyboard.
    public Insets getStableInsets() {
        return Insets.NONE;
    }

    public void setRootWindowInsets(InsetsCompat rootInsets) {
        this.rootWindowInsets = rootInsets;
    }

    public void copyRootViewBounds(View rootView) {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        this.rootHiddenBottom = Math.max(0, location[1] + rootView.getHeight() - visible.bottom);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        InsetsImpl impl = (InsetsImpl) other;
        return Objects.equals(getSystemInsets(), impl.getSystemInsets()) && Objects.equals(getStableInsets(), impl.getStableInsets());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSystemInsets(), getStableInsets());
    }
}
