/*
 * Looks up paired Bluetooth devices and tracks the link to the selected printer. initialize must
 * run first: it caches the adapter and creates the connector with this object as its callback. The
 * connector's events then set or clear the volatile connected and ready flags, which another
 * thread reads. Lookups fall back to the default adapter, and a missing adapter or permission
 * yields null or an empty list rather than an exception.
 */
package manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import bluetooth.BluetoothConnector;
import bluetooth.ConnectionCallback;

import java.util.ArrayList;
import java.util.Set;

import printer.PrinterInfo;

import util.AppUtils;

/**
 * The paired Bluetooth printers and the connection to the chosen one. The connector reports its
 * events here, which keeps connected and ready current for the print worker.
 */
public final class PrinterManager implements ConnectionCallback {
    private static final String TAG = "PrinterManager";

    private final Context context;
    public BluetoothConnector connector;
    /**
     * Volatile because the callbacks write these flags while the print worker reads them; every
     * connecting, failure or disconnect event drops both to false.
     */
    public volatile boolean connected = false;
    public volatile boolean ready = false;
    private BluetoothAdapter adapter;

    public PrinterManager(Context context) {
        this.context = context;
    }

    public void initialize() {
        // Null when the device has no Bluetooth; the connector is still created below, so it is
        // non-null after any initialize call.
        adapter = BluetoothConnector.defaultAdapter(context);
        if (adapter == null) {
            AppUtils.log(context, TAG, "Bluetooth is not available on this device.");
        } else if (!adapter.isEnabled()) {
            AppUtils.log(context, TAG, "Bluetooth is turned off.");
        }
        connector = new BluetoothConnector(context, this);
    }

    private Set<BluetoothDevice> bondedDevices() {
        // Falls back to the default adapter so lookups also work before initialize has run.
        BluetoothAdapter a = adapter != null ? adapter : BluetoothConnector.defaultAdapter(context);
        if (a == null) {
            return null;
        }
        try {
            // Without Bluetooth permission this throws SecurityException, which is logged and
            // treated like a missing adapter.
            return a.getBondedDevices();
        } catch (SecurityException ex) {
            AppUtils.log(context, TAG, "No permission to read the paired Bluetooth devices.");
            return null;
        }
    }

    /**
     * The paired device with this name (or address), or null.
     */
    public BluetoothDevice findDevice(Context ctx, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Set<BluetoothDevice> bonded = bondedDevices();
        if (bonded == null) {
            return null;
        }
        for (BluetoothDevice device : bonded) {
            // Names match case-sensitively and addresses case-insensitively, so a lower-case
            // address still finds its device; if two devices share a name, the first in set order
            // wins.
            if (name.equals(deviceName(device)) || name.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        // Reached only when paired devices exist but none matches.
        AppUtils.log(ctx, TAG, String.format("Bluetooth printer %s is not paired.", name));
        return null;
    }

    /**
     * Every paired device as a type 1 printer whose address is its MAC.
     */
    public ArrayList<PrinterInfo> getPairedPrinters() {
        ArrayList<PrinterInfo> printers = new ArrayList<>();
        Set<BluetoothDevice> bonded = bondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                // Type 1 is the paired Bluetooth kind, and the MAC address is what later selection
                // can match on.
                printers.add(new PrinterInfo(deviceName(device), 1, device.getAddress(), ""));
            }
        }
        return printers;
    }

    /**
     * Makes the named printer the one to connect to. A connection to another device is closed, so
     * the next connect goes to this one.
     */
    public void selectPrinter(String name) {
        BluetoothDevice device = findDevice(context, name);
        AppUtils.log(context, TAG, String.format("Selected Bluetooth printer %s%s.", name,
                device != null ? " (" + device.getAddress() + ")" : ", not paired"));
        String current = connector != null ? connector.deviceAddress() : null;
        // Disconnects only when the connector reports an address that differs from the chosen
        // device, or when the name is no longer paired. Reselecting the connected printer keeps
        // the link, and nothing is connected here.
        if (current != null && (device == null || !current.equals(device.getAddress()))) {
            connector.disconnect();
        }
    }

    private String deviceName(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException ex) {
            AppUtils.log(context, TAG, "No permission to read a Bluetooth device name.");
        }
        // Falls back to the address when the name is unreadable or unset, so the printer list and
        // name matching never see a null name.
        return name != null ? name : device.getAddress();
    }

    @Override
    public void onConnecting() {
        connected = false;
        ready = false;
    }

    @Override
    public void onConnected() {
        connected = true;
        // Being connected is not enough; ready also asks the connector, so it can stay false after
        // a connection.
        ready = connector != null && connector.isReady();
        AppUtils.log(context, TAG, "Bluetooth printer connected.");
    }

    @Override
    public void onFailed() {
        connected = false;
        ready = false;
        AppUtils.log(context, TAG, "Bluetooth printer connection failed.");
    }

    @Override
    public void onDisconnected() {
        connected = false;
        ready = false;
        AppUtils.log(context, TAG, "Bluetooth printer disconnected.");
    }
}
