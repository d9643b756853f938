package androidx.lifecycle;

/**
 * Holds VALUE, the value a lazy holds until it is computed; no computed value is ever this object.
 */
public final class Uninitialized {
    public static final Object VALUE = new Object();

    private Uninitialized() {
    }
}
