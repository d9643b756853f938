package androidx.activity;

import java.util.concurrent.Callable;

import functions.Initializer;

/**
 * The initializer of a SafeLazy: computes the value with the callable it was given.
 */
public final class CallableInitializer implements Initializer {
    public final Callable<?> callable;

    public CallableInitializer(Callable<?> callable) {
        this.callable = callable;
    }

    @Override
    public final Object invoke() {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
