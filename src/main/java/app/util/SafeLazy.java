/*
 * Computes a value once on first request and caches it, with the cache field starting as the
 * Uninitialized sentinel to mark the not-yet-computed state.
 */
package app.util;

import androidx.activity.CallableInitializer;
import androidx.lifecycle.Uninitialized;

import java.io.Serializable;

import util.AppUtils;
import functions.Initializer;

public final class SafeLazy implements Serializable {
    public Initializer initializer;
    /**
     * Volatile so that the unlocked fast path in getValue sees a value written by another thread.
     */
    public volatile Object cachedValue;
    public final Object lock;

    /** Creates a lazy value computed by the given initializer on first access. */
    public SafeLazy(CallableInitializer initializer) {
        this.initializer = initializer;
        this.cachedValue = Uninitialized.VALUE;
        this.lock = this;
    }

    /** Returns the value, computing it once under the lock if needed. */
    public final Object getValue() {
        Object value = this.cachedValue;
        if (value != Uninitialized.VALUE) {
            return value;
        }
        synchronized (this.lock) {
            // Checked again under the lock because another thread may have initialized the value
            // between the first read and entering this block.
            if (this.cachedValue == Uninitialized.VALUE) {
                Initializer init = this.initializer;
                AppUtils.checkNotNull(init);
                Object newValue = init.invoke();
                this.cachedValue = newValue;
                // The initializer is dropped after its single use so that it, and anything it
                // references, can be collected.
                this.initializer = null;
                return newValue;
            }
            return this.cachedValue;
        }
    }

    @Override
    public final String toString() {
        // Reads the field directly so that printing an uninitialized value does not start the
        // computation.
        return this.cachedValue != Uninitialized.VALUE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
