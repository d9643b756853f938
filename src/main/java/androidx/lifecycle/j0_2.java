package androidx.lifecycle;

/**
 * Holds d, the value a lazy holds until it is computed; no computed value is ever this object.
 */
public final class j0_2 {
    public static final Object d = new Object();

    private j0_2() {
    }
}
