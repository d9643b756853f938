/*
 * Builds the outline of a four-cornered shape into the caller's Path. Each corner's treatment
 * fills a local CornerPath, and a per-corner matrix rotates it and moves it onto a bounds corner.
 * Straight edges are placed by a second matrix at that corner's end point. Corners go clockwise
 * from top right, and each edge joins one corner to the next. Edges that reach into a corner are
 * collected in a separate overlap path and unioned in at the end. With a listener, each piece's
 * shadow ops and matrix are copied into the listener's ShapeResult.
 */
package shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import drawable.ShapeListener;
import util.AppUtils;

import java.util.ArrayList;
import java.util.BitSet;

public final class ShapePathBuilder {
    /**
     * Index 0 is top right, 1 bottom right, 2 bottom left, 3 top left; all three arrays use this
     * order and are reused by every call, so calls on one builder must not overlap.
     */
    public final CornerPath[] cornerPaths = new CornerPath[4];
    public final Matrix[] cornerMatrices = new Matrix[4];
    public final Matrix[] edgeMatrices = new Matrix[4];
    public final PointF cornerPoint = new PointF();
    public final Path overlapPath = new Path();
    public final Path boundsPath = new Path();
    public final CornerPath edgePath = new CornerPath();
    /**
     * Scratch pair for mapping one point through a matrix in place; tmpPoints holds a second point
     * when two are compared.
     */
    public final float[] points = new float[2];
    public final float[] tmpPoints = new float[2];
    public final Path edgeSegmentPath = new Path();
    public final Path cornerScratchPath = new Path();
    /**
     * Set to true by the constructor, so the overlap checks always run.
     */
    public final boolean intersectionEnabled;

    public ShapePathBuilder() {
        this.intersectionEnabled = true;
        for (int i = 0; i < 4; ++i) {
            this.cornerPaths[i] = new CornerPath();
            this.cornerMatrices[i] = new Matrix();
            this.edgeMatrices[i] = new Matrix();
        }
    }

    public final void buildPath(final ShapeAppearance shapeAppearance, final float interpolation, final RectF rectF, final ShapeListener shapeListener, final Path path) {
        // Each reused scratch path is emptied first, and boundsPath is rebuilt as the bounds
        // rectangle for this call.
        path.rewind();
        this.overlapPath.rewind();
        this.boundsPath.rewind();
        this.boundsPath.addRect(rectF, Path.Direction.CW);
        for (int i = 0; i < 4; ++i) {
            AppUtils cornerTreatment = null;
            CornerSize cornerSize = null;
            switch (i) {
                case 1: {
                    cornerSize = shapeAppearance.bottomRightCornerSize;
                    break;
                }
                case 2: {
                    cornerSize = shapeAppearance.bottomLeftCornerSize;
                    break;
                }
                case 3: {
                    cornerSize = shapeAppearance.topLeftCornerSize;
                    break;
                }
                default: {
                    cornerSize = shapeAppearance.topRightCornerSize;
                    break;
                }
            }
            switch (i) {
                case 1: {
                    cornerTreatment = shapeAppearance.bottomRightCorner;
                    break;
                }
                case 2: {
                    cornerTreatment = shapeAppearance.bottomLeftCorner;
                    break;
                }
                case 3: {
                    cornerTreatment = shapeAppearance.topLeftCorner;
                    break;
                }
                default: {
                    cornerTreatment = shapeAppearance.topRightCorner;
                    break;
                }
            }
            final CornerPath cornerPath = this.cornerPaths[i];
            // Fills this corner's local path from the interpolation and this corner's own size
            // resolved against the bounds.
            cornerTreatment.getCornerPath(interpolation, cornerSize.getCornerSize(rectF), cornerPath);
            // Each corner is rotated a further quarter turn, wrapping back to 0 after a full turn.
            final int rotation = 90 * ((i + 1) % 4);
            // Because preRotate comes after setTranslate, local points are rotated about the
            // origin first and then moved to the corner; for i = 1 the turn is 180 degrees and the
            // origin lands at (right, bottom).
            this.cornerMatrices[i].reset();
            switch (i) {
                case 1: {
                    this.cornerPoint.set(rectF.right, rectF.bottom);
                    break;
                }
                case 2: {
                    this.cornerPoint.set(rectF.left, rectF.bottom);
                    break;
                }
                case 3: {
                    this.cornerPoint.set(rectF.left, rectF.top);
                    break;
                }
                default: {
                    this.cornerPoint.set(rectF.right, rectF.top);
                    break;
                }
            }
            this.cornerMatrices[i].setTranslate(this.cornerPoint.x, this.cornerPoint.y);
            this.cornerMatrices[i].preRotate(rotation);
            this.points[0] = cornerPath.endX;
            this.points[1] = cornerPath.endY;
            // The corner's mapped end point becomes the origin of this corner's edge matrix, which
            // shares the corner's rotation, so the edge runs along local x from where the corner
            // ends.
            this.cornerMatrices[i].mapPoints(this.points);
            this.edgeMatrices[i].reset();
            this.edgeMatrices[i].setTranslate(this.points[0], this.points[1]);
            this.edgeMatrices[i].preRotate(rotation);
        }
        for (int j = 0; j < 4; ++j) {
            final CornerPath cornerPath = this.cornerPaths[j];
            this.points[0] = cornerPath.startX;
            this.points[1] = cornerPath.startY;
            this.cornerMatrices[j].mapPoints(this.points);
            // The first corner's start opens the contour; each later start is joined by a line
            // from the previous edge's end, and close() later links back to this first point.
            if (j == 0) {
                path.moveTo(this.points[0], this.points[1]);
            }
            else {
                path.lineTo(this.points[0], this.points[1]);
            }
            this.cornerPaths[j].applyToPath(this.cornerMatrices[j], path);
            if (shapeListener != null) {
                final Matrix matrix = this.cornerMatrices[j];
                final ShapeResult shapeResult = (ShapeResult)shapeListener.owner;
                final BitSet shadowFlags = shapeResult.shadowFlags;
                // Bit j marks corner j; the snapshot holds a new op list and a new matrix, so
                // later changes to this builder's reused objects leave it as it was.
                shadowFlags.set(j, false);
                cornerPath.connectShadow(cornerPath.shadowAngle);
                shapeResult.cornerSnapshots[j] = new PathSnapshot(new ArrayList(cornerPath.shadowOps), new Matrix(matrix));
            }
            // Wraps so that corner 3's edge ends at corner 0's start.
            final int nextIndex = (j + 1) % 4;
            this.points[0] = cornerPath.endX;
            this.points[1] = cornerPath.endY;
            this.cornerMatrices[j].mapPoints(this.points);
            final CornerPath nextCornerPath = this.cornerPaths[nextIndex];
            this.tmpPoints[0] = nextCornerPath.startX;
            this.tmpPoints[1] = nextCornerPath.startY;
            this.cornerMatrices[nextIndex].mapPoints(this.tmpPoints);
            // Distance from this corner's mapped end to the next corner's mapped start, less 0.001
            // and floored at 0; ends 10 units apart give 9.999, and touching corners give 0
            // instead of a negative length.
            final float edgeLength = Math.max((float)Math.hypot(this.points[0] - this.tmpPoints[0], this.points[1] - this.tmpPoints[1]) - 0.001f, 0.0f);
            this.points[0] = cornerPath.endX;
            this.points[1] = cornerPath.endY;
            this.cornerMatrices[j].mapPoints(this.points);
            if (j != 1 && j != 3) {
                Math.abs(rectF.centerY() - this.points[1]);
            }
            else {
                Math.abs(rectF.centerX() - this.points[0]);
            }
            // The shared edgePath is reused for each edge; the line to (edgeLength, 0) lies on
            // local x, which the edge matrix turns into place.
            this.edgePath.reset(0.0f, 270.0f, 0.0f);
            switch (j) {
                default: {
                    shapeAppearance.rightEdge.getClass();
                    break;
                }
                case 1: {
                    shapeAppearance.bottomEdge.getClass();
                    break;
                }
                case 2: {
                    shapeAppearance.leftEdge.getClass();
                    break;
                }
                case 3: {
                    shapeAppearance.topEdge.getClass();
                    break;
                }
            }
            this.edgePath.lineTo(edgeLength, 0.0f);
            final Path edgeSegmentPath = this.edgeSegmentPath;
            edgeSegmentPath.reset();
            this.edgePath.applyToPath(this.edgeMatrices[j], edgeSegmentPath);
            // An edge that meets either neighbouring corner goes into overlapPath as its own
            // contour, opened by a moveTo at the mapped edge start, instead of being added to the
            // main contour.
            if (this.intersectionEnabled && (this.isOverlapping(edgeSegmentPath, j) || this.isOverlapping(edgeSegmentPath, nextIndex))) {
                edgeSegmentPath.op(edgeSegmentPath, this.boundsPath, Path.Op.DIFFERENCE);
                this.points[0] = this.edgePath.startX;
                this.points[1] = this.edgePath.startY;
                this.edgeMatrices[j].mapPoints(this.points);
                final Path overlapPath = this.overlapPath;
                final float x = this.points[0];
                final float y = this.points[1];
                overlapPath.moveTo(x, y);
                this.edgePath.applyToPath(this.edgeMatrices[j], this.overlapPath);
            }
            else {
                this.edgePath.applyToPath(this.edgeMatrices[j], path);
            }
            if (shapeListener != null) {
                final Matrix matrix = this.edgeMatrices[j];
                final ShapeResult shapeResult = (ShapeResult)shapeListener.owner;
                // Edge bits are offset by 4, so bits 0 to 3 mark corners and 4 to 7 edges.
                shapeResult.shadowFlags.set(j + 4, false);
                final CornerPath edgePath = this.edgePath;
                edgePath.connectShadow(edgePath.shadowAngle);
                shapeResult.edgeSnapshots[j] = new PathSnapshot(new ArrayList(this.edgePath.shadowOps), new Matrix(matrix));
            }
        }
        path.close();
        this.overlapPath.close();
        // The union runs only when at least one edge was routed into overlapPath.
        if (!this.overlapPath.isEmpty()) {
            path.op(this.overlapPath, Path.Op.UNION);
        }
    }

    // Intersects the given path with the corner at the index in place and reports whether anything is left.
    public final boolean isOverlapping(final Path path, final int index) {
        this.cornerScratchPath.reset();
        // The scratch path holds the corner mapped into bounds coordinates, the same space as the
        // mapped edge.
        this.cornerPaths[index].applyToPath(this.cornerMatrices[index], this.cornerScratchPath);
        final RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        this.cornerScratchPath.computeBounds(rectF, true);
        path.op(this.cornerScratchPath, Path.Op.INTERSECT);
        path.computeBounds(rectF, true);
        return !rectF.isEmpty() || (rectF.width() > 1.0F && rectF.height() > 1.0F);
    }
}
