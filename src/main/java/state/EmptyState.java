package state;

/**
 * The state of a view with no parent state: SavedState.EMPTY_STATE, its only instance.
 */
public final class EmptyState extends SavedState {
    EmptyState() {
        super();
    }
}
