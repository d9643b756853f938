package shape;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of a shape's outline (one corner or one edge) in its own frame, kept as operations so it
 * can be placed into a Path with any matrix. Angles are in degrees, clockwise from the x axis, as
 * Path.arcTo takes them.
 */
public final class CornerPath {
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    /**
     * The outward direction of the outline where this piece ends; its shadow is joined up to it.
     */
    public float shadowAngle;
    /**
     * The outward direction where the shadow operations so far end.
     */
    public float currentShadowAngle;
    public final List<Op> ops = new ArrayList<>();
    public final List<Op> shadowOps = new ArrayList<>();
    private final Matrix inverse = new Matrix();

    // A piece starting on its own x axis, as edges do.
    public void reset(float startX, float shadowStartAngle, float shadowSweepAngle) {
        reset(startX, 0.0f, shadowStartAngle, shadowSweepAngle);
    }

    public void reset(float startX, float startY, float shadowStartAngle, float shadowSweepAngle) {
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        this.endY = startY;
        this.currentShadowAngle = shadowStartAngle;
        this.shadowAngle = (shadowStartAngle + shadowSweepAngle) % 360.0f;
        this.ops.clear();
        this.shadowOps.clear();
    }

    public void lineTo(float x, float y) {
        Op op = new Op(false, endX, endY, x, y, 0.0f, 0.0f);
        // Walking clockwise round a shape, the outside is a quarter turn left of the direction.
        float direction = (float) Math.toDegrees(Math.atan2(y - endY, x - endX));
        float outward = (direction + 270.0f + 360.0f) % 360.0f;
        addOp(op, outward, outward);
        endX = x;
        endY = y;
    }

    public void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        Op op = new Op(true, left, top, right, bottom, startAngle, sweepAngle);
        // A clockwise arc bulges outward, so the outside lies along its radius; an anticlockwise
        // one is a notch and the outside lies the other way.
        float outwardStart = sweepAngle >= 0.0f ? startAngle : startAngle + 180.0f;
        addOp(op, (outwardStart + 360.0f) % 360.0f, (outwardStart + sweepAngle + 720.0f) % 360.0f);
        double end = Math.toRadians(startAngle + sweepAngle);
        endX = (left + right) / 2 + (right - left) / 2 * (float) Math.cos(end);
        endY = (top + bottom) / 2 + (bottom - top) / 2 * (float) Math.sin(end);
    }

    /**
     * Appends this piece to path, placed by matrix. The path must already be at the placed start
     * point.
     */
    public void applyToPath(Matrix matrix, Path path) {
        if (!matrix.invert(inverse)) {
            return;
        }
        // The operations are in this piece's frame: the path is moved into it, extended and moved
        // back, which keeps arcs exact under any rotation.
        path.transform(inverse);
        for (Op op : ops) {
            op.applyTo(path);
        }
        path.transform(matrix);
    }

    /**
     * Turns the shadow at the end point to the given outward angle. Only outward turns (half a
     * circle at most) get a shadow; an inward bend leaves nothing to fill.
     */
    public void connectShadow(float angle) {
        if (currentShadowAngle == angle) {
            return;
        }
        float sweep = (angle - currentShadowAngle + 360.0f) % 360.0f;
        if (sweep > 180.0f) {
            return;
        }
        shadowOps.add(new Op(true, endX, endY, endX, endY, currentShadowAngle, sweep));
        currentShadowAngle = angle;
    }

    private void addOp(Op op, float shadowStart, float shadowEnd) {
        connectShadow(shadowStart);
        ops.add(op);
        shadowOps.add(op);
        currentShadowAngle = shadowEnd;
    }

    /**
     * A line from (x0, y0) to (x1, y1), or an arc of the oval (x0, y0, x1, y1).
     */
    public static final class Op {
        public final boolean arc;
        public final float x0;
        public final float y0;
        public final float x1;
        public final float y1;
        public final float startAngle;
        public final float sweepAngle;

        Op(boolean arc, float x0, float y0, float x1, float y1, float startAngle, float sweepAngle) {
            this.arc = arc;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
        }

        void applyTo(Path path) {
            if (arc) {
                path.arcTo(x0, y0, x1, y1, startAngle, sweepAngle, false);
            } else {
                path.lineTo(x1, y1);
            }
        }
    }
}
