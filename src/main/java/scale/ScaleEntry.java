/*
 * Immutable record that pairs a scale's display name with its USB device and serial driver;
 * ScaleManager treats a null driver as unusable.
 */
package scale;

import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

public final class ScaleEntry {
    public final String name;
    public final UsbDevice device;
    public final UsbSerialDriver driver;

    public ScaleEntry(String name, UsbDevice device, UsbSerialDriver driver) {
        this.name = name;
        this.device = device;
        this.driver = driver;
    }
}
