/*
 * Checks that SafeLazy runs its initializer only on the first getValue and caches the result,
 * while toString before that reports it uninitialized without running the initializer.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import androidx.activity.CallableInitializer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeLazyTest {
    @Test
    public void getValue_computesOnce() {
        AtomicInteger calls = new AtomicInteger();
        SafeLazy lazy = new SafeLazy(new CallableInitializer(() -> "value " + calls.incrementAndGet()));
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        // Zero calls shows that neither construction nor toString ran the initializer.
        assertEquals(0, calls.get());

        assertEquals("value 1", lazy.getValue());
        assertEquals("value 1", lazy.getValue());
        assertEquals("value 1", lazy.toString());
        assertEquals(1, calls.get());
    }
}
