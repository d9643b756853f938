/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort from the usb-serial-for-android
 * library (not served by any registry). Only the members the app calls (ScaleManager,
 * HardwareService): open, setParameters, setDTR/setRTS, write, read, close and the stop-bit and
 * parity constants it passes.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    /** Opens the port over a connection from UsbManager.openDevice; fails on null or when already open. */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    /** Writes all of src; fails when the port is not open. */
    void write(byte[] src, int timeout) throws IOException;

    /**
     * Reads what the device has sent into dest and returns the count. Waits up to timeout ms for
     * data and returns 0 when none came (timeout 0 waits until data arrives).
     */
    int read(byte[] dest, int timeout) throws IOException;

    void close() throws IOException;
}
