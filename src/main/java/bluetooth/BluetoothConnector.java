/*
 * Keeps one Bluetooth printer connection with an idle, connecting or connected state, and reads
 * and changes that state, the device, the socket and the stream only under this object's lock.
 * connect marks the connection as connecting and hands the blocking socket work to a daemon
 * thread. open then checks the state again, so a disconnect or a later connect made in the
 * meantime wins and the late socket is closed. Every callback runs after the lock is released. The
 * static defaultAdapter, openSocket and closeQuietly are also used by BluetoothLink.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import util.AppUtils;

/**
 * An RFCOMM (serial port profile) connection to a Bluetooth printer. connect opens the socket on
 * a background thread and reports through the ConnectionCallback; write sends bytes once
 * connected. A failed write closes the socket and reports a disconnect.
 */
public final class BluetoothConnector {
    /**
     * The standard Serial Port Profile service UUID that RFCOMM serial devices advertise.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "BluetoothConnector";

    /**
     * connect moves IDLE to CONNECTING, open moves CONNECTING to CONNECTED or back to IDLE, and
     * closeLocked returns to IDLE from any state.
     */
    private static final int IDLE = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final ConnectionCallback callback;
    /**
     * Guarded by this object's lock; open sets socket and out together with CONNECTED, and
     * closeLocked clears them together, while device is kept after a close.
     */
    private int state = IDLE;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothConnector(Context context, ConnectionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The device's Bluetooth adapter, or null when it has none.
     */
    public static BluetoothAdapter defaultAdapter(Context context) {
        // Prefers the adapter of the BluetoothManager service and falls back to the process-wide
        // default when there is no context or the service gives none.
        BluetoothAdapter adapter = null;
        try {
            if (context != null) {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager != null) {
                    adapter = manager.getAdapter();
                }
            }
            if (adapter == null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
        } catch (RuntimeException ex) {
            // A runtime failure is logged, and whatever adapter was found so far, possibly null,
            // is returned.
            AppUtils.logError(context, TAG, ex.getMessage(), ex.getStackTrace());
        }
        return adapter;
    }

    /**
     * Opens an RFCOMM socket to the device and connects it, cancelling discovery first as
     * discovery slows connections down. Returns null and logs on failure.
     */
    static BluetoothSocket openSocket(Context context, BluetoothDevice device) {
        BluetoothSocket s = null;
        try {
            BluetoothAdapter adapter = defaultAdapter(context);
            if (adapter != null) {
                try {
                    // A missing permission to cancel discovery is only logged, and connecting
                    // still goes ahead.
                    adapter.cancelDiscovery();
                } catch (SecurityException ex) {
                    AppUtils.log(context, TAG, "No permission to cancel discovery.");
                }
            }
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the socket is up or fails, which is why connect below runs this
            // on its own thread.
            s.connect();
            return s;
        } catch (IOException | RuntimeException ex) {
            AppUtils.logError(context, TAG, String.format("Unable to connect to %s: %s", device.getAddress(),
                    ex.getMessage()), ex.getStackTrace());
            // s is still null when creating the socket threw, and closeQuietly ignores null.
            closeQuietly(s);
            return null;
        }
    }

    /**
     * Closes the socket when there is one, logging any failure instead of throwing it.
     */
    static void closeQuietly(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                AppUtils.log(null, TAG, String.format("Closing the socket failed: %s", ex.getMessage()));
            }
        }
    }

    public synchronized boolean isConnected() {
        return state == CONNECTED;
    }

    /**
     * The address of the device connected or being connected to, or null.
     */
    public synchronized String deviceAddress() {
        // device is not cleared on close, so the state check keeps a stale address from being
        // returned after a disconnect.
        return state != IDLE && device != null ? device.getAddress() : null;
    }

    public synchronized boolean isReady() {
        // out is set together with CONNECTED, so this agrees with isConnected under the lock.
        return state == CONNECTED && out != null;
    }

    /**
     * Starts connecting to the device. A call while a connection is being made, or while already
     * connected to the same device, does nothing; a connection to another device is closed first.
     */
    public void connect(final BluetoothDevice device) {
        if (device == null) {
            AppUtils.log(context, TAG, "No device to connect to.");
            return;
        }
        // Records that an existing connection was dropped, so that onDisconnected can be sent once
        // the lock is released.
        boolean closedOther = false;
        synchronized (this) {
            // A connect already in progress wins, and a second call is ignored even when it names
            // another device.
            if (state == CONNECTING) {
                return;
            }
            if (state == CONNECTED) {
                // Devices are compared by address, so a different BluetoothDevice object for the
                // same printer keeps the open connection.
                if (this.device != null && this.device.getAddress().equals(device.getAddress())) {
                    return;
                }
                closeLocked();
                closedOther = true;
            }
            // open later checks this pair to tell whether its result is still wanted.
            state = CONNECTING;
            this.device = device;
        }
        if (closedOther) {
            callback.onDisconnected();
        }

        AppUtils.log(context, TAG, String.format("Connecting to %s...", device.getAddress()));
        callback.onConnecting();
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                open(device);
            }
        }, "BluetoothConnector");
        // As a daemon thread, a connect that hangs does not keep the process alive.
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Runs on the connect thread: it does the blocking work without holding the lock, then commits
     * the result only if nothing changed meanwhile.
     */
    private void open(BluetoothDevice target) {
        BluetoothSocket s = openSocket(context, target);
        OutputStream o = null;
        if (s != null) {
            try {
                // A socket without an output stream counts as a failed connection.
                o = s.getOutputStream();
            } catch (IOException ex) {
                AppUtils.logError(context, TAG, ex.getMessage(), ex.getStackTrace());
                closeQuietly(s);
                s = null;
            }
        }

        synchronized (this) {
            // If the state has left CONNECTING, or a later connect set another device object, the
            // socket is closed with no callback.
            if (state != CONNECTING || this.device != target) {
                // disconnect or another connect came in meanwhile
                closeQuietly(s);
                return;
            }
            if (s == null) {
                // A failed attempt returns to IDLE so that a later connect can try again.
                state = IDLE;
            } else {
                socket = s;
                out = o;
                state = CONNECTED;
            }
        }

        if (s == null) {
            callback.onFailed();
        } else {
            AppUtils.log(context, TAG, String.format("Connected to %s.", target.getAddress()));
            callback.onConnected();
        }
    }

    public void write(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        // Writing and flushing happen under the lock, so writes from several threads don't
        // interleave or race a disconnect. The caller blocks while the socket is busy, and bytes
        // sent while not connected are logged and dropped.
        synchronized (this) {
            if (state != CONNECTED || out == null) {
                AppUtils.log(context, TAG, String.format("Not connected. %d bytes dropped.", bytes.length));
                return;
            }
            try {
                out.write(bytes);
                out.flush();
                return;
            } catch (IOException ex) {
                AppUtils.logError(context, TAG, String.format("Writing failed: %s", ex.getMessage()),
                        ex.getStackTrace());
                // A write failure drops the connection, and onDisconnected is reached only on this
                // path because a successful write returns inside the block.
                closeLocked();
            }
        }
        callback.onDisconnected();
    }

    /**
     * Closes the connection, or abandons one being made.
     */
    public void disconnect() {
        boolean wasConnected;
        synchronized (this) {
            // A pending connect counts as connected here, so abandoning it also reports
            // onDisconnected, and the connect thread later finds IDLE and closes its socket
            // silently.
            wasConnected = state != IDLE;
            closeLocked();
        }
        if (wasConnected) {
            callback.onDisconnected();
        }
    }

    /**
     * The caller must hold the lock. device is left set.
     */
    private void closeLocked() {
        closeQuietly(socket);
        socket = null;
        out = null;
        state = IDLE;
    }
}
