/*
 * Tells whether the calling thread is the Android main thread by comparing it with the thread that
 * owns the main Looper.
 */
package app.thread;

import android.os.Looper;

import java.util.concurrent.Executors;

import util.AppUtils;

public final class ThreadPoolChecker extends AppUtils {
    public final Object lock = new Object();

    public ThreadPoolChecker() {
        Executors.newFixedThreadPool(4, new NamedThreadFactory());
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper()
                .getThread() == Thread.currentThread();
    }
}
