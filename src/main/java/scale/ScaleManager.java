/*
 * Finds a USB serial scale among the entries of the last search, opens its first port at 9600 baud
 * 8N1, and exchanges framed messages over it. findDeviceByName turns a listed name into a
 * UsbDevice, and connect opens that device and stores the port and connection in public fields.
 * readWeight and sendPrice then write a request on that port and read the reply until an ETX token
 * arrives or a ten-second deadline passes. Both exchange methods return an empty string when no
 * port is open or an exception occurs, so connect has to succeed first. scaleEntries is only read
 * by these methods.
 */
package scale;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import util.AppUtils;

/**
 * Holds at most one open port and connection; connect closes both before it opens the scale again,
 * and keeps the new ones only after the port has been fully opened and configured.
 */
public final class ScaleManager {
    /**
     * Set only by connect after a port has been opened and configured, and reset to null there
     * before each new attempt; the exchange methods never close it.
     */
    public UsbDeviceConnection connection;
    public final UsbManager usbManager;
    public UsbSerialPort serialPort;
    public final Context context;
    /**
     * The serial ports of the last scale search; scaleNames holds their names at the same index.
     */
    public final ArrayList<ScaleEntry> scaleEntries = new ArrayList<>();
    public final ArrayList<String> scaleNames = new ArrayList<>();

    public ScaleManager(Context context) {
        this.context    = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Only the first entry whose device equals usbDevice is tried, and the method returns after it
     * whether or not the port opened. Exceptions are printed and swallowed; what the failed attempt
     * opened is closed.
     */
    public final void connect(UsbDevice usbDevice) {
        final Context context = this.context;

        try {
            // The manufacturer and product names are joined with a space only for the log; the
            // matching below uses UsbDevice equality, not these names.
            AppUtils.log(context, String.format("Connecting to scale: %s",
                                                String.format("%s %s", usbDevice.getManufacturerName(), usbDevice.getProductName())));
            for( Iterator<ScaleEntry> i = scaleEntries.iterator(); i.hasNext(); ) {
                ScaleEntry scaleEntry = i.next();

                if (scaleEntry.device.equals(usbDevice)) {
                    AppUtils.log(context, "Scale found. Trying to connect...");

                    UsbSerialDriver driver = scaleEntry.driver;

                    if (driver != null) {
                        // A port opened before is closed first, so the scale's interface is free
                        // to be claimed again.
                        if (serialPort != null) {
                            try {
                                serialPort.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            serialPort = null;
                        }
                        if (this.connection != null) {
                            this.connection.close();
                            this.connection = null;
                        }
                        // openDevice returns null when the device can't be opened; that case is
                        // logged and nothing is stored.
                        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
                        if (connection != null) {
                            AppUtils.log(context, "Scale device connection opened.");
                            // Only the driver's first port is used, so on a multi-port adapter the
                            // other ports are never opened.
                            UsbSerialPort port = driver.getPorts().get(0);
                            if (port != null) {
                                // opened records whether port.open succeeded, so the catch closes
                                // the port only when it was actually opened, and it closes the
                                // connection this attempt created in every case.
                                boolean opened = false;
                                try {
                                    port.open(connection);
                                    opened = true;
                                    // 9600 baud, 8 data bits, one stop bit and no parity; DTR and
                                    // RTS are then raised. A failure in any of these steps undoes
                                    // the whole attempt.
                                    port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                                    port.setDTR(true);
                                    port.setRTS(true);
                                } catch (Exception e) {
                                    // What this attempt opened is closed before the error is
                                    // printed below.
                                    if (opened) port.close();
                                    connection.close();
                                    throw e;
                                }

                                // The fields are assigned only here, so after a failed attempt
                                // both stay null, since they were cleared above, and readWeight
                                // and sendPrice log that no port is available.
                                serialPort = port;
                                this.connection = connection;
                                AppUtils.log(context, "Scale device serial port opened.");
                            } else
                                AppUtils.log(context, "Unable to get scale device serial port.");
                        } else
                            AppUtils.log(context, "Unable to open connection scale device.");
                    } else
                        AppUtils.log(context, "No driver available.");

                    // Returning here means a later entry with an equal device is never tried.
                    return;
                }
            }
        } catch(Exception e) {
            // Errors from the log call, the loop or a rethrown port failure end up here and are
            // only printed; a caller has to check serialPort to learn whether the connection
            // worked.
            e.printStackTrace();
        }
    }

/*
Sends an ASCII ENQ (5) to the scale and collects the reply: tokens between
"02" (STX) and "03" (ETX) are converted and joined into the response.
 */

    public final String readWeight() {
        // The field is read once, so the whole exchange uses the same port object. The method
        // returns the trimmed frame text, or whatever was gathered when the ten-second deadline
        // passes, or an empty string when no port is open or an I/O error occurs.
        UsbSerialPort serialPort = this.serialPort;

        final Context context = this.context;

        String retData =  "";

        if(serialPort != null) {
            byte[] bytesToWrite = new byte[] {  0x05 };
            // The same 2000 ms value is the write timeout and the timeout of each read.
            long writeTmo = 2000;
            byte[] readBuffer   = null;
            int bytesRead;
            long endMsec;

            try {
                AppUtils.log(context, "Getting weight...");

                serialPort.write(bytesToWrite, (int) writeTmo);

                // The deadline is checked only before each read, and a read may block for up to 2
                // s, so an exchange can last about 12 s.
                endMsec = System.currentTimeMillis() + 10000;

                StringBuilder response = new StringBuilder();

                // The builder lives across reads, so a frame split over several USB packets is
                // still joined: for example, 02 31 in one read and 32 03 in the next returns the
                // converted 31 and 32 tokens.
                while (System.currentTimeMillis() < endMsec) {
                    readBuffer = new byte[8192];

                    bytesRead = serialPort.read(readBuffer, (int) writeTmo);

                    if (bytesRead > 0) {
                        byte[] receivedData = Arrays.copyOf(readBuffer, bytesRead);

                        int bytesReceived = receivedData.length;

                        if (bytesReceived > 0) {
                            // The bytes become a hex string, its dots are removed, and the result
                            // is split on spaces, so each token is taken to be one byte's two hex
                            // digits.
                            String receivedString = AppUtils.bytesToHex(receivedData).trim().replace(".", "");

                            AppUtils.log(context, String.format("%s", receivedString));

                            String[] receivedStringArray = receivedString.split(" ");

                            for(String receivedStringArrayElement : receivedStringArray) {
                                // Tokens shorter than two characters, such as the empty strings
                                // left by doubled spaces, are skipped.
                                if(receivedStringArrayElement.length() > 1) {
                                    String currentChar = AppUtils.hexToAscii(receivedStringArrayElement);

                                    // STX drops anything gathered before it and adds nothing
                                    // itself, so noise ahead of a frame or an earlier unfinished
                                    // frame is discarded.
                                    if(receivedStringArrayElement.equals("02")) {
                                        currentChar = "";
                                        response = new StringBuilder();
                                    }

                                    // ETX ends the exchange at once; its own converted text is
                                    // never appended, and any tokens after it in the same read are
                                    // ignored.
                                    if(receivedStringArrayElement.equals("03")) {
                                        retData = response.toString().trim();

                                        AppUtils.log(context, String.format("Scale response: %s", retData));
                                        return retData;
                                    }
                                    response.append(currentChar);
                                }
                            }
                        }
                    }
                }

                // Reached only when no ETX arrived before the deadline; the text gathered so far
                // is returned, and it may be empty or may have been collected without any STX.
                retData = response.toString().trim();

                AppUtils.log(context, String.format("Scale response: %s", retData));
            } catch (Exception e) {
                // Unlike in sendPrice, a failure here is also passed to AppUtils.logError before
                // the empty string is returned.
                e.printStackTrace();
                AppUtils.logError(context, "ScaleManager", e.getMessage(), e.getStackTrace());
                return "";
            }
        } else
            AppUtils.log(context, "Serial port not available.");

        return retData;
    }

    /**
     * Returns the device of the first entry whose name equals usbDeviceName exactly, or null when
     * no entry matches or the matching entry has no driver. The break stops the search, so a later
     * entry with the same name and a driver is not considered. The result can be passed to
     * connect.
     */
    public final UsbDevice findDeviceByName(String usbDeviceName) {
        final Context context = this.context;

        AppUtils.log(context, String.format("Selecting scale: %s", usbDeviceName));

        for( Iterator<ScaleEntry> i = scaleEntries.iterator(); i.hasNext(); ) {
            ScaleEntry scaleEntry = i.next();

            if (scaleEntry.name.equals(usbDeviceName)) {
                AppUtils.log(context, "Scale found.");

                if (scaleEntry.driver != null)
                    return scaleEntry.device;
                else {
                    AppUtils.log(context, "No driver available.");
                    break;
                }
            }
        }

        return null;
    }

    /**
     * Sends the first six characters of price, each parsed as one decimal digit and sent as that
     * digit's value rather than its ASCII code, framed by STX 0x02 and ETX 0x03; for example,
     * "001250" becomes 02 00 00 01 02 05 00 03. Characters past the sixth are ignored, and the
     * reply is read the same way as in readWeight.
     */
    public final String sendPrice(String price) {
        String retData = "";

        UsbSerialPort serialPort = this.serialPort;

        final Context context = this.context;

        if(serialPort != null) {
            // These conversions run before the try, so a null price, fewer than six characters, or
            // a character that parseInt rejects throws to the caller instead of producing an empty
            // string.
            char[] splitPrice = price.toCharArray();

            byte[] priceBytes = new byte[] {  0x02,

                    (byte) Integer.parseInt(String.valueOf(splitPrice[0])),
                    (byte) Integer.parseInt(String.valueOf(splitPrice[1])),
                    (byte) Integer.parseInt(String.valueOf(splitPrice[2])),
                    (byte) Integer.parseInt(String.valueOf(splitPrice[3])),
                    (byte) Integer.parseInt(String.valueOf(splitPrice[4])),
                    (byte) Integer.parseInt(String.valueOf(splitPrice[5])),

                    0x03
            };

            long writeTmo = 2000;

            byte[] readBuffer   = null;

            int bytesRead;
            long endMsec;

            try {
                AppUtils.log(context, "Sending price...");

                serialPort.write(priceBytes, (int) writeTmo);

                endMsec = System.currentTimeMillis() + 10000;

                StringBuilder response = new StringBuilder();

                while (System.currentTimeMillis() < endMsec) {
                    readBuffer = new byte[8192];

                    bytesRead = serialPort.read(readBuffer, (int) writeTmo);

                    if (bytesRead > 0) {
                        byte[] receivedData = Arrays.copyOf(readBuffer, bytesRead);

                        int bytesReceived = receivedData.length;

                        if (bytesReceived > 0) {
                            String receivedString = AppUtils.bytesToHex(receivedData).trim().replace(".", "");

                            AppUtils.log(context, String.format("%s", receivedString));

                            String[] receivedStringArray = receivedString.split(" ");

                            for(String receivedStringArrayElement : receivedStringArray) {
                                if(receivedStringArrayElement.length() > 1) {
                                    String currentChar = AppUtils.hexToAscii(receivedStringArrayElement);

                                    if(receivedStringArrayElement.equals("02")) {
                                        currentChar = "";
                                        response = new StringBuilder();
                                    }

                                    if(receivedStringArrayElement.equals("03")) {
                                        retData = response.toString().trim();

                                        AppUtils.log(context, String.format("Scale response: %s", retData));
                                        return retData;
                                    }
                                    response.append(currentChar);
                                }
                            }
                        }
                    }
                }

                retData = response.toString().trim();

                AppUtils.log(context, String.format("Scale response: %s", retData));
            } catch (Exception e) {
                // Failures are only printed here; the empty string does not tell the caller
                // whether the write or the read failed.
                e.printStackTrace();
                return "";
            }
        } else
            AppUtils.log(context, "Serial port not available.");

        return retData;
    }
}
