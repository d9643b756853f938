/*
 * Checks Pair's value equality: two pairs are equal when both members are equal, nulls included,
 * equal pairs share a hash code, a string matching its text is not equal to it, and toString gives
 * (a, 1).
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairTest {
    @Test
    public void equalWhenBothMembersAre() {
        Pair pair = new Pair("a", 1);
        assertEquals(new Pair("a", 1), pair);
        assertEquals(new Pair("a", 1).hashCode(), pair.hashCode());
        assertEquals(new Pair(null, null), new Pair(null, null));
        assertNotEquals(new Pair("a", 2), pair);
        assertNotEquals(new Pair("b", 1), pair);
        assertNotEquals(new Pair(null, 1), pair);
        assertNotEquals("(a, 1)", pair);
        assertEquals("(a, 1)", pair.toString());
    }
}
