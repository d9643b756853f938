package functions;

/**
 * Computes a value on demand, as SafeLazy asks for it.
 */
public interface Initializer {
    Object invoke();
}
