package connection;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import usb.PrinterConnection;

import util.AppUtils;

/**
 * Finds the attached USB printer with a given name and makes a connection to it.
 */
public final class ConnectionFactory {
    private static final String TAG = "ConnectionFactory";

    private ConnectionFactory() {
    }

    /**
     * The USB printer-class device whose name is printerName, either as the printer search lists
     * it ("Manufacturer Product") or as its device name, or null when none is attached. With open
     * true the connection is opened for writing, which needs the USB permission.
     */
    public static PrinterConnection create(Context context, String printerName, boolean open) {
        if (context == null || printerName == null || printerName.isEmpty()) {
            return null;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            AppUtils.log(context, TAG, "USB Manager not available.");
            return null;
        }

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!PrinterConnection.isPrinter(device)) {
                continue;
            }
            String listedName = device.getManufacturerName() != null && device.getProductName() != null
                    ? String.format("%s %s", device.getManufacturerName(), device.getProductName())
                    : device.getDeviceName();
            if (printerName.equals(listedName) || printerName.equals(device.getDeviceName())) {
                PrinterConnection connection = new PrinterConnection(context, usbManager, device);
                if (open) {
                    connection.open();
                }
                return connection;
            }
        }

        AppUtils.log(context, TAG, String.format("USB printer %s not found.", printerName));
        return null;
    }
}
