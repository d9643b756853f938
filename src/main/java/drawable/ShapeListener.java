package drawable;

/**
 * Passed to ShapePathBuilder.buildPath to receive the shadow snapshots; the owner is the
 * shape.ShapeResult they are stored in.
 */
public final class ShapeListener {
    public final Object owner;

    public ShapeListener(Object owner) {
        this.owner = owner;
    }
}
