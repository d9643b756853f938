/*
 * Sends printer bytes over USB through the PrintChannel interface. open() first takes out and
 * closes whatever connection is registered under the same device name, then openDevice picks the
 * first bulk OUT endpoint found on a printer-class interface, opens the device, claims that
 * interface and registers itself in the shared map. The state fields are guarded by this object's
 * lock, which write, isReady, isOpen and close all take. open must succeed before write sends
 * anything; until then write logs and drops its bytes.
 */
package usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import channel.PrintChannel;

import java.util.HashMap;
import java.util.Map;

import util.AppUtils;

/**
 * A USB printer-class device. open() claims its printer interface; write sends bytes with bulk
 * transfers on the interface's OUT endpoint.
 */
public final class PrinterConnection implements PrintChannel {
    /**
     * Tag used for every log line of this class.
     */
    private static final String TAG = "UsbPrinter";
    /**
     * Timeout for each single bulk transfer; a chunk not sent in time counts as a failed transfer.
     */
    private static final int TRANSFER_TIMEOUT_MS = 5000;
    /**
     * Largest single transfer: a 40000-byte write goes out as 16384, 16384 and 7232 bytes when
     * each chunk is sent in full.
     */
    private static final int MAX_CHUNK = 16384;

    /**
     * The connection last opened to each device. Callers never close a connection, and an
     * interface can be claimed by one connection at a time, so opening a new one releases the
     * previous one.
     */
    private static final Map<String, PrinterConnection> OPEN_CONNECTIONS = new HashMap<>();

    public final UsbDevice device;
    private final Context context;
    private final UsbManager usbManager;
    /**
     * These three stay null until openDevice succeeds, and are nulled again by close.
     */
    private UsbDeviceConnection connection;
    private UsbInterface printerInterface;
    private UsbEndpoint outEndpoint;

    /**
     * Nothing is opened here; open must be called before write.
     */
    public PrinterConnection(Context context, UsbManager usbManager, UsbDevice device) {
        this.context = context;
        this.usbManager = usbManager;
        this.device = device;
    }

    /**
     * Whether the device has an interface of the USB printer class.
     */
    public static boolean isPrinter(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the device and claims its printer interface. Returns whether the connection is ready
     * for writing; failures are logged.
     */
    public boolean open() {
        PrinterConnection previous;
        synchronized (OPEN_CONNECTIONS) {
            // The entry is removed under the map lock, but closed after that lock is released, so
            // the map lock is never held while waiting on the other connection's lock.
            previous = OPEN_CONNECTIONS.remove(device.getDeviceName());
        }
        // Reopening the same object does not close it: openDevice then finds it ready and only
        // registers it again, since it was just removed.
        if (previous != null && previous != this) {
            previous.close();
        }
        return openDevice();
    }

    private synchronized boolean openDevice() {
        // Re-registering is needed because open removed this entry from the map.
        if (isReady()) {
            synchronized (OPEN_CONNECTIONS) {
                OPEN_CONNECTIONS.put(device.getDeviceName(), this);
            }
            return true;
        }
        // Permission has to be granted beforehand; no request is made here.
        if (!usbManager.hasPermission(device)) {
            AppUtils.log(context, TAG, String.format("No permission for USB printer %s.", device.getDeviceName()));
            return false;
        }

        UsbInterface iface = null;
        UsbEndpoint endpoint = null;
        // The inner break ends the endpoint search, and the endpoint == null condition ends the
        // interface search, so the first matching pair wins.
        for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint ep = candidate.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    iface = candidate;
                    endpoint = ep;
                    break;
                }
            }
        }
        if (endpoint == null) {
            AppUtils.log(context, TAG, String.format("USB printer %s has no bulk OUT endpoint.", device.getDeviceName()));
            return false;
        }

        UsbDeviceConnection conn = null;
        try {
            conn = usbManager.openDevice(device);
        } catch (RuntimeException ex) {
            AppUtils.logError(context, TAG, ex.getMessage(), ex.getStackTrace());
        }
        if (conn == null) {
            AppUtils.log(context, TAG, String.format("Unable to open USB printer %s.", device.getDeviceName()));
            return false;
        }
        // The claim is forced, and on failure the opened device is closed so it is not left open.
        if (!conn.claimInterface(iface, true)) {
            AppUtils.log(context, TAG, String.format("Unable to claim USB printer %s.", device.getDeviceName()));
            conn.close();
            return false;
        }

        // The fields are set only after the claim succeeds, so isReady never reports a half-opened
        // device.
        connection = conn;
        printerInterface = iface;
        outEndpoint = endpoint;
        // Registered so that a later open for the same device name closes this one first.
        synchronized (OPEN_CONNECTIONS) {
            OPEN_CONNECTIONS.put(device.getDeviceName(), this);
        }
        AppUtils.log(context, TAG, String.format("USB printer %s opened.", device.getDeviceName()));
        return true;
    }

    @Override
    public synchronized boolean isReady() {
        return connection != null && outEndpoint != null;
    }

    @Override
    public synchronized boolean isOpen() {
        return connection != null;
    }

    @Override
    public synchronized void write(byte[] bytes) {
        // Null or empty input is a no-op and logs nothing.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        if (!isReady()) {
            AppUtils.log(context, TAG, String.format("USB printer not open. %d bytes dropped.", bytes.length));
            return;
        }
        int offset = 0;
        while (offset < bytes.length) {
            int length = Math.min(MAX_CHUNK, bytes.length - offset);
            // bulkTransfer returns the count sent; a partial send only advances offset and the
            // loop sends the rest.
            int sent = connection.bulkTransfer(outEndpoint, bytes, offset, length, TRANSFER_TIMEOUT_MS);
            // Chunks already sent stay sent: if a 40000-byte write fails on its second chunk, the
            // log reports 23616 bytes dropped.
            if (sent <= 0) {
                AppUtils.log(context, TAG, String.format("USB transfer to %s failed; %d bytes dropped.",
                        device.getDeviceName(), bytes.length - offset));
                return;
            }
            offset += sent;
        }
    }

    /**
     * Bulk transfers complete before write returns, so there is nothing to flush.
     */
    @Override
    public void flush() {
    }

    /**
     * Only called from open, on the connection being replaced.
     */
    private synchronized void close() {
        if (connection != null) {
            try {
                // Any exception is logged, and the fields are cleared below regardless, so isReady
                // turns false.
                connection.releaseInterface(printerInterface);
                connection.close();
            } catch (RuntimeException ex) {
                AppUtils.logError(context, TAG, ex.getMessage(), ex.getStackTrace());
            }
        }
        connection = null;
        printerInterface = null;
        outEndpoint = null;
    }
}
