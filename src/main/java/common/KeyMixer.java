package common;

/**
 * The mixing step of the backend API key (BackendRequestTask.buildApiKey): each character of the
 * key's digit text is turned into a printable, URL-safe character (a letter or digit, since the
 * key goes into the request's query string unencoded) by a shift that depends on the seed and on
 * the previous value (the previous output character, or 100 for the first one).
 *
 * The shift is reversible: knowing the seed and the previous value, each output character gives
 * back its input character. Characters outside the alphabet (the key only holds digits) are
 * reduced modulo the alphabet's size first, so only letters and digits round-trip.
 */
public final class KeyMixer {
    public static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public final int seed;

    public KeyMixer(int seed) {
        this.seed = seed;
    }

    /** The output character for c, given the previous value. */
    public char mix(char c, int previous) {
        final int size = ALPHABET.length();
        int index = ALPHABET.indexOf(c);
        if (index < 0) {
            index = c % size;
        }
        return ALPHABET.charAt(((index + shift(previous)) % size + size) % size);
    }

    /** The shift for one position: the seed spread over the alphabet, plus the previous value. */
    private int shift(int previous) {
        return seed * 7 + previous * 3;
    }
}
