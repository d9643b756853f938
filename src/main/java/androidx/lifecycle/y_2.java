package androidx.lifecycle;

import java.util.HashMap;

/**
 * Placeholder values for a template, keyed by placeholder.
 */
public final class y_2 {
    public final HashMap<Object, Object> a = new HashMap<>();

    public final void a(Object key, Object value) {
        a.put(key, value);
    }
}
