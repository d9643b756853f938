package shape;

import util.AppUtils;

/**
 * The four corners of a shape (treatment and size) and its four edges, as ShapePathBuilder reads
 * them.
 */
public final class ShapeAppearance {
    public final AppUtils topRightCorner;
    public final AppUtils bottomRightCorner;
    public final AppUtils bottomLeftCorner;
    public final AppUtils topLeftCorner;
    public final CornerSize topRightCornerSize;
    public final CornerSize bottomRightCornerSize;
    public final CornerSize bottomLeftCornerSize;
    public final CornerSize topLeftCornerSize;
    /**
     * Edges are straight lines, drawn by ShapePathBuilder itself; they only have to be present.
     */
    public final Object rightEdge = new Object();
    public final Object bottomEdge = rightEdge;
    public final Object leftEdge = rightEdge;
    public final Object topEdge = rightEdge;

    // The same treatment and size on all four corners.
    public ShapeAppearance(AppUtils corner, CornerSize cornerSize) {
        this.topRightCorner = corner;
        this.bottomRightCorner = corner;
        this.bottomLeftCorner = corner;
        this.topLeftCorner = corner;
        this.topRightCornerSize = cornerSize;
        this.bottomRightCornerSize = cornerSize;
        this.bottomLeftCornerSize = cornerSize;
        this.topLeftCornerSize = cornerSize;
    }
}
