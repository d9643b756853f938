/*
 * Wraps platform WindowInsets in an InsetsImpl chosen by API level and forwards every read to it;
 * equality and hashing also go through that impl. fromWindowInsets builds a wrapper and, for an
 * attached view, also gives the impl the root window insets and root view bounds. CONSUMED is
 * chosen once, when the class loads, by the same kind of API check.
 */
package app.insets;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import app.graphics.Insets;

import java.util.Objects;

public final class InsetsCompat {
    public static InsetsCompat CONSUMED;

    public final InsetsImpl impl;

    static {
        CONSUMED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? InsetsImpl30.CONSUMED : InsetsImpl.CONSUMED;
    }

    /**
     * Skips the API check and always uses the plain InsetsImpl.
     */
    public InsetsCompat() {
        this.impl = new InsetsImpl(this);
    }

    public InsetsCompat(WindowInsets windowInsets) {
        int platformVer = Build.VERSION.SDK_INT;
        // The checks run from newest to oldest, so each device gets the highest impl it matches.
        // For example, API 29 fails the R test and takes InsetsImpl29, while API 26 falls through
        // to InsetsImplBase.
        if (platformVer >= Build.VERSION_CODES.R) {
            this.impl = new InsetsImpl30(this, windowInsets);
        } else if (platformVer >= Build.VERSION_CODES.Q) {
            this.impl = new InsetsImpl29(this, windowInsets);
        } else if(platformVer >= Build.VERSION_CODES.P) {
            this.impl = new InsetsImpl28(this, windowInsets);
        } else {
            this.impl = new InsetsImplBase(this, windowInsets);
        }
     }

    // Shrinks each side by the given amount, never below zero.
    public static Insets insetInsets(Insets insets, int left, int top, int right, int bottom) {
        // Example: (10,20,0,5) inset by (4,30,0,0) gives (6,0,0,5), with top clamped from -10 to
        // 0.
        int newLeft = Math.max(0, insets.left - left);
        int newTop = Math.max(0, insets.top - top);
        int newRight = Math.max(0, insets.right - right);
        int newBottom = Math.max(0, insets.bottom - bottom);
        // When no side changed, the same instance is returned instead of a new Insets.
        if (newLeft == insets.left && newTop == insets.top && newRight == insets.right
                && newBottom == insets.bottom) {
            return insets;
        }
        return Insets.of(newLeft, newTop, newRight, newBottom);
    }

    public static InsetsCompat fromWindowInsets(View view, WindowInsets insets) {
        // A null WindowInsets throws NullPointerException before any impl is built.
        InsetsCompat compat = new InsetsCompat(Objects.requireNonNull(insets));
        // A null or detached view gives insets with no root insets or root bounds copied in.
        if (view != null && view.isAttachedToWindow()) {
            InsetsCompat rootInsets = ViewInsets.getRootWindowInsets(view);
            InsetsImpl compatImpl = compat.impl;
            compatImpl.setRootWindowInsets(rootInsets);
            compatImpl.copyRootViewBounds(view.getRootView());
        }
        return compat;
    }

    public Insets getInsets(final int typeMask) {
        return this.impl.getInsets(typeMask);
    }

    /**
     * These four getters read the impl's system insets, not getInsets with a type mask.
     */
    public int getBottom() {
        return this.impl.getSystemInsets().bottom;
    }

    public int getLeft() {
        return this.impl.getSystemInsets().left;
    }

    public int getRight() {
        return this.impl.getSystemInsets().right;
    }

    public int getTop() {
        return this.impl.getSystemInsets().top;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InsetsCompat)) {
            return false;
        }
        InsetsImpl otherImpl = ((InsetsCompat) other).impl;
        return Objects.equals(this.impl, otherImpl);
    }

    public WindowInsets toWindowInsets() {
        // Only a windowed impl holds a platform object; every other impl gives null.
        if (this.impl instanceof InsetsImplWindowed) {
            return ((InsetsImplWindowed) this.impl).windowInsets;
        }

        return null;
    }

    @Override
    public int hashCode() {
        // Delegates to the impl, matching equals.
        return this.impl == null ? 0 : this.impl.hashCode();
    }

}
