package app.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of the app's pool "AppThread-1", "AppThread-2" and so on, so they can be told
 * apart in the log.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger count = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "AppThread-" + count.incrementAndGet());
    }
}
