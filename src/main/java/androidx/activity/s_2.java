package androidx.activity;

import java.util.concurrent.Callable;

import functions.Initializer;

/**
 * The initializer of a SafeLazy: computes the value with the callable it was given.
 */
public final class s_2 implements Initializer {
    public final Callable<?> a;

    public s_2(Callable<?> callable) {
        this.a = callable;
    }

    @Override
    public final Object invoke() {
        try {
            return a.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
