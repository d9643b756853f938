package common;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The one empty set. It stays empty: adding throws UnsupportedOperationException.
 */
public final class EmptySet extends AbstractSet<Object> {
    public static final EmptySet INSTANCE = new EmptySet();

    private EmptySet() {
    }

    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
