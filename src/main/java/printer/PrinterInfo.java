package printer;

/**
 * A printer found by the hardware service's search: its name, its kind (0 USB, 1 paired
 * Bluetooth, 3 local printer service) and, for Bluetooth, the device address.
 */
public final class PrinterInfo {
    public final String name;
    public final int type;
    public final String address;

    public PrinterInfo(String name, int type, String address, String description) {
        this.name = name;
        this.type = type;
        this.address = address;
    }
}
