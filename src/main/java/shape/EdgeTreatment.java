package shape;

import android.graphics.RectF;

/**
 * The size of one corner of a shape, in pixels.
 */
public final class EdgeTreatment {
    public final float size;

    public EdgeTreatment(float size) {
        this.size = size;
    }

    // The size is absolute, so the bounds do not change it.
    public float getCornerSize(RectF bounds) {
        return size;
    }
}
