package printer2;

import androidx.appcompat.widget.b0_2;

/**
 * Carries the b0_2 that PrinterConnection reads once the service connects.
 */
public final class ConnectionHolder {
    public final b0_2 owner;

    public ConnectionHolder(b0_2 owner) {
        this.owner = owner;
    }
}
