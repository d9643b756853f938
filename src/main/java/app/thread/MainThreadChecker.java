/*
 * Lazily creates one shared instance with double-checked locking on the class, and answers
 * main-thread queries by delegating to the ThreadPoolChecker built with that instance.
 */
package app.thread;

import util.AppUtils;

public final class MainThreadChecker extends AppUtils {
    public volatile static MainThreadChecker instance = null;
    public final ThreadPoolChecker helper = new ThreadPoolChecker();

    public static MainThreadChecker getInstance() {
        if (instance != null) {
            return instance;
        }
        // The volatile field lets the unlocked first check see a fully built instance, and the
        // second check stops two racing callers from each creating one.
        synchronized (MainThreadChecker.class) {
            if (instance == null) {
                instance = new MainThreadChecker();
            }
        }
        return instance;
    }

    public final boolean isMainThread() {
        return helper.isMainThread();
    }
}
