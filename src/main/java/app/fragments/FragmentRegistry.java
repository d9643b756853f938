/*
 * Single shared registry whose ID set starts as the shared empty set and whose fragment map keeps
 * insertion order.
 */
package app.fragments;

import java.util.LinkedHashMap;
import java.util.Set;

import common.EmptySet;

public final class FragmentRegistry {
    public static final FragmentRegistry INSTANCE = new FragmentRegistry();
    public final Set idSet;
    public final LinkedHashMap fragmentMap;

    public FragmentRegistry() {
        this.idSet = EmptySet.INSTANCE;
        this.fragmentMap = new LinkedHashMap<>();
    }
}
