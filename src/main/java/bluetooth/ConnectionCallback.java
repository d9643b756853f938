package bluetooth;

/**
 * Connection events a BluetoothConnector reports. They may arrive on the connector's own thread.
 */
public interface ConnectionCallback {
    void onConnecting();

    void onConnected();

    void onFailed();

    void onDisconnected();
}
