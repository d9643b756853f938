/*
 * Wraps one WindowInsets and builds the system and stable insets from its per-side getters. The
 * subclasses work out the per-type insets from these. Equality and hash use only the class and the
 * wrapped object, ignoring rootWindowInsets and rootHiddenBottom. This replaces the base's
 * comparison of computed insets.
 */
package app.insets;

import android.view.WindowInsets;

import app.graphics.Insets;

import java.util.Objects;

/**
 * Insets read from a platform WindowInsets; two are equal when their WindowInsets are.
 */
public abstract class InsetsImplWindowed extends InsetsImpl {
    public final WindowInsets windowInsets;

    public InsetsImplWindowed(InsetsCompat host, WindowInsets windowInsets) {
        super(host);
        this.windowInsets = windowInsets;
    }

    @Override
    public Insets getSystemInsets() {
        return Insets.of(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
    }

    @Override
    public Insets getStableInsets() {
        return Insets.of(windowInsets.getStableInsetLeft(), windowInsets.getStableInsetTop(),
                windowInsets.getStableInsetRight(), windowInsets.getStableInsetBottom());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The classes must match exactly. So an InsetsImpl29 never equals an InsetsImpl30, even
        // when both wrap equal WindowInsets.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return Objects.equals(windowInsets, ((InsetsImplWindowed) other).windowInsets);
    }

    @Override
    public int hashCode() {
        // Tolerates null and matches the Objects.equals test above.
        return Objects.hashCode(windowInsets);
    }
}
