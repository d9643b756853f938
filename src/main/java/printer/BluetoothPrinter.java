/*
 * Receives connection callbacks from a BluetoothConnector without acting on them, and writes
 * single line-feed bytes through that connector. LinePrinter holds one of these as its output and
 * prints every parsed element and line feed through it.
 */
package printer;

import android.bluetooth.BluetoothDevice;

import bluetooth.BluetoothConnector;
import bluetooth.ConnectionCallback;

public final class BluetoothPrinter implements ConnectionCallback {

    public final BluetoothConnector connection;

    public BluetoothPrinter(BluetoothConnector connection, BluetoothDevice device) {
        this.connection = connection;
    }

    @Override
    public final void onConnecting() {}

    @Override
    public final void onConnected() {}

    @Override
    public final void onFailed() {}

    @Override
    public final void onDisconnected() {}
    public final static byte[] CODE_PAGE = new byte[] { 27, 116, 6 };
    public final static byte[] BOLD_OFF = new byte[] { 27, 69, 0 };
    public final static byte[] FONT_SIZE = new byte[] { 27, 33, 3 };
    public final static byte[] UNDERLINE_OFF = new byte[] { 27, 45, 0 };

    /**
     * Starts as CODE_PAGE; LinePrinter replaces it with a new three-byte array when it is given a
     * nonzero code page.
     */
    public byte[] codePage = CODE_PAGE;

    /**
     * Writes nothing when isReady() returns false, and the byte is written without a flush.
     */
    public final void feedLine() {
        if (connection.isReady()) {
            byte[] lf = new byte[] { '\n' };
            connection.write(lf);
        }
    }
}
