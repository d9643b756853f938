/*
 * Stand-in for com.hoho.android.usbserial.driver.CdcAcmSerialDriver from the usb-serial-for-android
 * library (not served by any registry): the driver for a CDC ACM device, one port per
 * communication (USB_CLASS_COMM) interface, at least one.
 *
 * No USB traffic happens: behind each port sits a plain scale, simulated here.
 *  - It answers ENQ (0x05) with STX (0x02), the weight text, ETX (0x03).
 *  - It answers a price frame (STX, six byte values 0..9, ETX) with STX, the six digits as ASCII,
 *    ETX. Anything else it ignores.
 *  - The weight text is input the run gives, looked up on every ENQ:
 *      system property "scale.weight.file": the file's trimmed content (when this property is set,
 *        only the file counts; a missing, unreadable or empty file means no answer), else
 *      system property "scale.weight": its text as is (e.g. "01250", or a sentinel like "IIIII").
 *    Nothing set: the scale does not answer, so read returns 0 after its timeout.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    public static final String WEIGHT_PROPERTY = "scale.weight";
    public static final String WEIGHT_FILE_PROPERTY = "scale.weight.file";

    private static final byte ENQ = 0x05;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        int commInterfaces = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                commInterfaces++;
            }
        }
        List<UsbSerialPort> list = new ArrayList<>();
        for (int i = 0; i < Math.max(1, commInterfaces); i++) {
            list.add(new CdcAcmSerialPort(i));
        }
        this.ports = Collections.unmodifiableList(list);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    /** The weight text the scale sends now, or null when it has none (see the top comment). */
    static String currentWeight() {
        String file = System.getProperty(WEIGHT_FILE_PROPERTY);
        if (file != null && !file.isEmpty()) {
            try {
                String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.ISO_8859_1).trim();
                return text.isEmpty() ? null : text;
            } catch (IOException e) {
                return null;
            }
        }
        String weight = System.getProperty(WEIGHT_PROPERTY);
        return weight == null || weight.isEmpty() ? null : weight;
    }

    /** A port of this driver, with the simulated scale on its line. */
    public class CdcAcmSerialPort implements UsbSerialPort {
        private final int portNumber;
        private final Object lock = new Object();
        /** Bytes the scale has sent and the host has not read yet. */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        /** Values of a price frame the host is sending, after its STX; null outside a frame. */
        private ByteArrayOutputStream frame;
        private UsbDeviceConnection connection;

        CdcAcmSerialPort(int portNumber) {
            this.portNumber = portNumber;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IllegalArgumentException("Connection is null");
            }
            synchronized (lock) {
                if (this.connection != null) {
                    throw new IOException("Already open");
                }
                this.connection = connection;
                pending.reset();
                frame = null;
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (lock) {
                if (connection == null) {
                    throw new IOException("Already closed");
                }
                connection = null;
                pending.reset();
                frame = null;
                lock.notifyAll();
            }
        }

        private void checkOpen() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            if (dataBits < 5 || dataBits > 8) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            if (stopBits < 1 || stopBits > 3) {
                throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            if (parity < 0 || parity > 4) {
                throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            synchronized (lock) {
                checkOpen();
            }
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            synchronized (lock) {
                checkOpen(); // the scale does not use the control lines
            }
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            synchronized (lock) {
                checkOpen();
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            synchronized (lock) {
                checkOpen();
                for (byte b : src) {
                    receive(b);
                }
                lock.notifyAll();
            }
        }

        /** The scale takes one byte from the host. Called holding lock. */
        private void receive(byte b) {
            if (frame == null) {
                if (b == ENQ) {
                    String weight = currentWeight();
                    if (weight != null) {
                        answer(weight.getBytes(StandardCharsets.ISO_8859_1));
                    }
                } else if (b == STX) {
                    frame = new ByteArrayOutputStream();
                }
                return;
            }
            // The frame is positional: its digit values 2, 3 and 5 equal STX, ETX and ENQ, so six
            // bytes are taken as values whatever they are, and the seventh must be ETX.
            if (frame.size() < 6) {
                frame.write(b);
                return;
            }
            byte[] values = frame.toByteArray();
            frame = null;
            if (b != ETX) {
                if (b == STX) {
                    frame = new ByteArrayOutputStream();
                }
                return;
            }
            byte[] digits = new byte[6];
            for (int i = 0; i < 6; i++) {
                if (values[i] < 0 || values[i] > 9) {
                    return;
                }
                digits[i] = (byte) ('0' + values[i]);
            }
            answer(digits);
        }

        private void answer(byte[] text) {
            pending.write(STX);
            pending.write(text, 0, text.length);
            pending.write(ETX);
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (dest.length == 0) {
                throw new IllegalArgumentException("Read buffer too small");
            }
            synchronized (lock) {
                checkOpen();
                long deadline = System.currentTimeMillis() + timeout;
                while (pending.size() == 0) {
                    long wait = timeout > 0 ? deadline - System.currentTimeMillis() : 0;
                    if (timeout > 0 && wait <= 0) {
                        return 0;
                    }
                    try {
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                    checkOpen();
                }
                byte[] data = pending.toByteArray();
                int count = Math.min(dest.length, data.length);
                System.arraycopy(data, 0, dest, 0, count);
                pending.reset();
                pending.write(data, count, data.length - count);
                return count;
            }
        }

        @Override
        public String toString() {
            return "CdcAcmSerialPort " + portNumber + " of " + device.getDeviceName();
        }
    }
}
