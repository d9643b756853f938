/*
 * Checks that MainThreadChecker.getInstance returns one shared object and that isMainThread is
 * true on the test thread, which Robolectric runs as the main looper thread, and false on a newly
 * started thread.
 */
package app.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadCheckerTest {
    @Test
    public void isMainThread_onlyOnTheMainLooperThread() throws InterruptedException {
        MainThreadChecker checker = MainThreadChecker.getInstance();
        assertSame(checker, MainThreadChecker.getInstance());
        assertTrue(checker.isMainThread());

        // The flag starts true, so a false after join can only come from the worker's own call,
        // and join makes that write visible here.
        AtomicBoolean onWorker = new AtomicBoolean(true);
        Thread worker = new Thread(() -> onWorker.set(checker.isMainThread()));
        worker.start();
        worker.join();
        assertFalse(onWorker.get());
    }
}
