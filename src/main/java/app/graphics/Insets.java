/*
 * Immutable value of four int sides. of returns the shared NONE for all zeros. Equality compares
 * the sides, so any two with the same four values are equal, whatever object they are.
 */
package app.graphics;

/**
 * Four pixel distances in from the sides of a rectangle.
 */
public final class Insets {
    public static final Insets NONE = new Insets(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * For example, of(0, 0, 0, 0) returns NONE itself, while of(0, 5, 0, 0) builds a new object.
     */
    public static Insets of(int left, int top, int right, int bottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return NONE;
        }
        return new Insets(left, top, right, bottom);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Insets)) {
            return false;
        }
        Insets insets = (Insets) other;
        return left == insets.left && top == insets.top && right == insets.right && bottom == insets.bottom;
    }

    @Override
    public int hashCode() {
        // Folds the sides in with multiplier 31. For (1, 2, 3, 4): (1·31+2)=33, 33·31+3=1026,
        // 1026·31+4=31810.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }
}
