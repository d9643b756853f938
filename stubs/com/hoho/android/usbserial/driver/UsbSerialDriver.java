/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver from the usb-serial-for-android
 * library (not served by any registry). Only the members the app calls: the USB device a driver
 * was probed for and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    /** The device this driver was created for. */
    UsbDevice getDevice();

    /** The driver's ports; the same port objects on every call. */
    List<UsbSerialPort> getPorts();
}
