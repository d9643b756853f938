package app.fragments;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentRegistryTest {
    @Test
    public void startsWithNoIdsAndAnEmptyMapOfItsOwn() {
        FragmentRegistry registry = FragmentRegistry.INSTANCE;
        assertTrue(registry.idSet.isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> registry.idSet.add("7"));
        assertTrue(registry.idSet.isEmpty());
        assertTrue(registry.fragmentMap.isEmpty());
        assertNotSame(registry.fragmentMap, new FragmentRegistry().fragmentMap);
    }
}
