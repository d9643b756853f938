/*
 * Each link finds its device once, in its constructor. It then takes over a socket that an earlier
 * link left open to that address, or it opens a new socket and records it in the shared
 * OPEN_SOCKETS map. write and flush run on the caller's thread under the link's lock. Any I/O
 * failure calls close, and nothing reconnects afterwards, so a link that failed stays not ready
 * and a new link has to be built. Several links may hold the same socket, and one link's close
 * closes it for all of them.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import channel.PrintChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import util.AppUtils;

/**
 * A print channel over an RFCOMM socket to the Bluetooth printer with the given address (or,
 * when the address is missing or malformed, the paired device with the given name). Connects in
 * the constructor; failures are logged and leave the link not ready.
 */
public final class BluetoothLink implements PrintChannel {
    private static final String TAG = "BluetoothLink";

    /**
     * The socket last opened to each device address. Callers never close a link, and a printer
     * takes one RFCOMM connection at a time, so a new link reuses a socket that is still
     * connected instead of opening a second one.
     */
    private static final Map<String, BluetoothSocket> OPEN_SOCKETS = new HashMap<>();

    private final Context context;
    /**
     * address stays null when no device was found, and close sets socket and out back to null
     * together.
     */
    private String address;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothLink(Context context, String macAddress, String name) {
        this.context = context;

        BluetoothAdapter adapter = BluetoothConnector.defaultAdapter(context);
        if (adapter == null) {
            AppUtils.log(context, TAG, "Bluetooth is not available.");
            return;
        }

        // A valid MAC address wins, and the name is tried only when the address is missing or
        // malformed.
        BluetoothDevice device = findDevice(adapter, macAddress, name);
        if (device == null) {
            AppUtils.log(context, TAG, String.format("Bluetooth printer %s (%s) not found.", name, macAddress));
            return;
        }
        address = device.getAddress();

        // The lookup, the close and the open all run under the map's lock, so two links built at
        // the same moment for one printer can't both open a socket; the lock is held through the
        // blocking connect.
        synchronized (OPEN_SOCKETS) {
            BluetoothSocket previous = OPEN_SOCKETS.get(address);
            // The recorded socket is reused only while it still reports connected; if its stream
            // can't be obtained, a fresh connection is made instead.
            if (previous != null && previous.isConnected()) {
                try {
                    out = previous.getOutputStream();
                    socket = previous;
                    AppUtils.log(context, TAG, String.format("Reusing the connection to %s.", address));
                    return;
                } catch (IOException ex) {
                    AppUtils.log(context, TAG, String.format("Connection to %s is gone: %s", address,
                            ex.getMessage()));
                }
            }
            // A stale or broken entry is removed and closed before a new socket is opened, and
            // closeQuietly ignores null when there was no entry.
            OPEN_SOCKETS.remove(address);
            BluetoothConnector.closeQuietly(previous);

            AppUtils.log(context, TAG, String.format("Connecting to %s...", address));
            BluetoothSocket s = BluetoothConnector.openSocket(context, device);
            // openSocket has already logged the failure and closed the socket, so the link stays
            // not ready and nothing is recorded.
            if (s == null) {
                return;
            }
            try {
                out = s.getOutputStream();
                socket = s;
                // The socket is recorded only once its stream is obtained.
                OPEN_SOCKETS.put(address, s);
                AppUtils.log(context, TAG, String.format("Connected to %s.", address));
            } catch (IOException ex) {
                // On this failure the socket is closed and not recorded, and the link stays not
                // ready.
                AppUtils.logError(context, TAG, ex.getMessage(), ex.getStackTrace());
                BluetoothConnector.closeQuietly(s);
            }
        }
    }

    private BluetoothDevice findDevice(BluetoothAdapter adapter, String macAddress, String name) {
        try {
            // checkBluetoothAddress accepts only upper-case hex digits, so the address is trimmed
            // and upper-cased before the check and the lookup.
            if (macAddress != null && BluetoothAdapter.checkBluetoothAddress(macAddress.trim().toUpperCase())) {
                return adapter.getRemoteDevice(macAddress.trim().toUpperCase());
            }
            // Only paired devices are searched, and the first whose name equals the given name
            // exactly is used.
            if (name != null) {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null) {
                    for (BluetoothDevice device : bonded) {
                        if (name.equals(device.getName())) {
                            return device;
                        }
                    }
                }
            }
        } catch (RuntimeException ex) {
            // Runtime failures, such as a SecurityException without the Bluetooth permission, are
            // logged and treated as not found.
            AppUtils.logError(context, TAG, ex.getMessage(), ex.getStackTrace());
        }
        return null;
    }

    @Override
    public synchronized boolean isReady() {
        // The socket itself is also asked, so a socket closed through another link that shares it
        // reads as not ready.
        return socket != null && out != null && socket.isConnected();
    }

    @Override
    public boolean isOpen() {
        // For this channel, open and ready mean the same.
        return isReady();
    }

    @Override
    public synchronized void write(byte[] bytes) {
        // write doesn't flush; the bytes go out when flush is called. Null or empty input is
        // ignored without logging.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        if (!isReady()) {
            AppUtils.log(context, TAG, String.format("Not connected. %d bytes dropped.", bytes.length));
            return;
        }
        try {
            out.write(bytes);
        } catch (IOException ex) {
            AppUtils.logError(context, TAG, String.format("Writing to %s failed: %s", address, ex.getMessage()),
                    ex.getStackTrace());
            // Any write failure tears the link down for good.
            close();
        }
    }

    @Override
    public synchronized void flush() {
        // A link that is not ready flushes nothing and logs nothing.
        if (!isReady()) {
            return;
        }
        try {
            out.flush();
        } catch (IOException ex) {
            AppUtils.logError(context, TAG, String.format("Flushing to %s failed: %s", address, ex.getMessage()),
                    ex.getStackTrace());
            close();
        }
    }

    /**
     * The caller holds the link's lock. The map entry is removed only while it still holds this
     * link's socket, so a newer socket for the same address is kept, and the socket is closed even
     * when another link shares it.
     */
    private void close() {
        BluetoothSocket s = socket;
        socket = null;
        out = null;
        synchronized (OPEN_SOCKETS) {
            if (OPEN_SOCKETS.get(address) == s) {
                OPEN_SOCKETS.remove(address);
            }
        }
        BluetoothConnector.closeQuietly(s);
    }
}
