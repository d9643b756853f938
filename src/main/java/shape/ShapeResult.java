package shape;

import java.util.BitSet;

/**
 * What ShapePathBuilder stores for the shadow of a shape: per corner (bits and slots 0-3) and per
 * edge (bits 4-7, slots 0-3) a flag and a snapshot.
 */
public final class ShapeResult {
    public final BitSet shadowFlags = new BitSet(8);
    public final PathSnapshot[] cornerSnapshots = new PathSnapshot[4];
    public final PathSnapshot[] edgeSnapshots = new PathSnapshot[4];
}
