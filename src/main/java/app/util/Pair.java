/*
 * Immutable, serializable holder for two values of any type, compared and hashed by both values.
 */
package app.util;

import java.io.Serializable;

import util.AppUtils;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Pair)) {
            return false;
        } else {
            Pair pair = (Pair) other;
            // Both elements must match according to AppUtils.areEqual, and order matters, so (a,
            // b) and (b, a) are not equal.
            if (!AppUtils.areEqual(this.first, pair.first)) {
                return false;
            } else if (!AppUtils.areEqual(this.second, pair.second)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        Object first = this.first;
        // A null element counts as 0, and the first hash is multiplied by 31: element hashes 1 and
        // 2 give 1*31+2 = 33.
        int result = (first != null ? first.hashCode() : 0) * 31;
        Object second = this.second;
        return result + (second != null ? second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
