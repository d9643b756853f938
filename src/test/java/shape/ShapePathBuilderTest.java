/*
 * Checks that ShapePathBuilder.buildPath replaces the given path with one closed rounded rectangle
 * filling the bounds. It also checks that the listener stores a snapshot of each corner and edge
 * transform in the ShapeResult.
 */
package shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Region;

import drawable.ShapeListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import util.AppUtils;

/**
 * NATIVE graphics mode lets Path, PathMeasure and Region compute real geometry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapePathBuilderTest {
    @Test
    public void buildPath_outlinesBoundsWithRoundedCornersAndStoresSnapshots() {
        ShapePathBuilder builder = new ShapePathBuilder();
        ShapeResult result = new ShapeResult();
        Path path = new Path();
        // A circle far outside the bounds; the bounds and single-contour checks fail unless
        // buildPath resets the path first.
        path.addCircle(500, 500, 5, Path.Direction.CW);
        RectF bounds = new RectF(0, 0, 100, 60);

        builder.buildPath(new ShapeAppearance(new AppUtils(), new CornerSize(20)), 0.5f, bounds, new ShapeListener(result), path);

        RectF outline = new RectF();
        path.computeBounds(outline, true);
        assertEquals(bounds, outline);
        // 160 + 80 + 20π ≈ 302.8, checked within 0.5.
        PathMeasure measure = new PathMeasure(path, false);
        assertTrue(measure.isClosed());
        // Straight sides less two radii of 10 each, plus four quarter circles.
        assertEquals(2 * 80 + 2 * 40 + 2 * Math.PI * 10, measure.getLength(), 0.5);
        assertFalse(measure.nextContour());
        Region region = new Region();
        region.setPath(path, new Region(0, 0, 100, 60));
        assertTrue(region.contains(50, 30));
        assertTrue(region.contains(50, 1));
        assertTrue(region.contains(98, 30));
        // With radius 10, (1, 1) lies about 12.7 from the corner centre (10, 10), so it falls in
        // the cut-off corner, while (50, 1) lies just inside a straight edge.
        assertFalse(region.contains(1, 1));
        assertFalse(region.contains(98, 1));
        assertFalse(region.contains(98, 58));
        assertFalse(region.contains(1, 58));
        for (int i = 0; i < 4; i++) {
            assertNotNull(result.cornerSnapshots[i]);
            // Compared with equals: each snapshot's matrix must equal the builder's matrix at the
            // same index.
            assertEquals(builder.cornerMatrices[i], result.cornerSnapshots[i].matrix);
            assertNotNull(result.edgeSnapshots[i]);
            assertEquals(builder.edgeMatrices[i], result.edgeSnapshots[i].matrix);
        }
    }
}
