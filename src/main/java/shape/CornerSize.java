package shape;

import android.graphics.RectF;

/**
 * The size of one corner of a shape, in pixels.
 */
public final class CornerSize {
    public final float size;

    public CornerSize(float size) {
        this.size = size;
    }

    // The size is absolute, so the bounds do not change it.
    public float getCornerSize(RectF bounds) {
        return size;
    }
}
