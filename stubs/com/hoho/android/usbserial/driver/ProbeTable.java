/*
 * Stand-in for com.hoho.android.usbserial.driver.ProbeTable from the usb-serial-for-android
 * library (not served by any registry): maps USB vendor/product id pairs to driver classes for a
 * custom UsbSerialProber. Only addProduct is called by the app; findDriver is used by the prober.
 */
package com.hoho.android.usbserial.driver;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeTable {
    private final Map<Long, Class<? extends UsbSerialDriver>> products = new LinkedHashMap<>();

    private static long key(int vendorId, int productId) {
        return ((long) (vendorId & 0xFFFF) << 16) | (productId & 0xFFFF);
    }

    /** Registers driverClass for the vendorId/productId pair; the class needs a (UsbDevice) constructor. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ProbeTable addProduct(int vendorId, int productId, Class driverClass) {
        if (driverClass == null || !UsbSerialDriver.class.isAssignableFrom(driverClass)) {
            throw new IllegalArgumentException("Not a UsbSerialDriver class: " + driverClass);
        }
        products.put(key(vendorId, productId), (Class<? extends UsbSerialDriver>) driverClass);
        return this;
    }

    /** The driver class registered for the pair, or null. */
    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(key(vendorId, productId));
    }
}
