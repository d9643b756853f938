package printer2;

import androidx.appcompat.widget.ServicePrinter;

/**
 * Carries the ServicePrinter that PrinterConnection reads once the service connects.
 */
public final class ConnectionHolder {
    public final ServicePrinter owner;

    public ConnectionHolder(ServicePrinter owner) {
        this.owner = owner;
    }
}
