package shape;

import android.graphics.Matrix;

import java.util.List;

/**
 * A copy of one corner's or edge's shadow operations with the matrix that places them in the
 * shape.
 */
public final class PathSnapshot {
    public final List ops;
    public final Matrix matrix;

    public PathSnapshot(List ops, Matrix matrix) {
        this.ops = ops;
        this.matrix = matrix;
    }
}
