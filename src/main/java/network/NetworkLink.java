/*
 * Opens a raw TCP socket to a printer in the constructor and exposes it as a PrintChannel. A
 * static map remembers the newest link per "ip:port"; a new link closes and replaces the old one
 * before connecting. All socket access is synchronized on the link. Connect, write and flush
 * failures are logged rather than thrown. A failed write or flush closes the link for good, and
 * later writes are dropped with a log line.
 */
package network;

import channel.PrintChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import util.AppUtils;

/**
 * A raw TCP connection to a network ESC/POS printer (usually port 9100). The connection is made
 * in the constructor; failures are logged and leave the link not ready, so nothing is printed.
 */
public final class NetworkLink implements PrintChannel {
    private static final String TAG = "NetworkLink";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int WRITE_TIMEOUT_MS = 10000;

    /**
     * The last link opened to each printer address. A raw port printer serves one connection at
     * a time and callers never close a link, so a new link closes the previous one first.
     */
    private static final Map<String, NetworkLink> OPEN_LINKS = new HashMap<>();

    private final String address;
    private Socket socket;
    private OutputStream out;

    public NetworkLink(String ip, int port) {
        this.address = ip + ":" + port;

        NetworkLink previous;
        // The old link is removed under the map lock but closed outside it. close takes that
        // link's lock and then the map lock, so closing while holding the map lock could deadlock
        // against a failing write on that link.
        synchronized (OPEN_LINKS) {
            previous = OPEN_LINKS.remove(address);
        }
        if (previous != null) {
            previous.close();
        }

        Socket s = new Socket();
        try {
            AppUtils.log(null, TAG, String.format("Connecting to printer at %s...", address));
            s.connect(new InetSocketAddress(ip.trim(), port), CONNECT_TIMEOUT_MS);
            // No-delay pushes each small command write out at once instead of batching it.
            s.setTcpNoDelay(true);
            s.setSoTimeout(WRITE_TIMEOUT_MS);
            out = s.getOutputStream();
            // The socket is stored only after every step succeeds, so a failure at any step leaves
            // isReady false.
            socket = s;
            synchronized (OPEN_LINKS) {
                OPEN_LINKS.put(address, this);
            }
            AppUtils.log(null, TAG, String.format("Connected to printer at %s.", address));
        } catch (IOException | RuntimeException ex) {
            AppUtils.logError(null, TAG, String.format("Unable to connect to printer at %s: %s", address,
                    ex.getMessage()), ex.getStackTrace());
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public synchronized boolean isReady() {
        // Socket.isConnected stays true after a close, so the closed and output-shutdown states
        // are checked as well.
        return socket != null && out != null && socket.isConnected() && !socket.isClosed()
                && !socket.isOutputShutdown();
    }

    @Override
    public boolean isOpen() {
        return isReady();
    }

    @Override
    public synchronized void write(byte[] bytes) {
        // Null or empty writes return before the readiness check, so they log nothing.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        if (!isReady()) {
            AppUtils.log(null, TAG, String.format("Printer at %s is not connected. %d bytes dropped.", address,
                    bytes.length));
            return;
        }
        try {
            out.write(bytes);
        } catch (IOException ex) {
            AppUtils.logError(null, TAG, String.format("Writing to printer at %s failed: %s", address,
                    ex.getMessage()), ex.getStackTrace());
            close();
        }
    }

    @Override
    public synchronized void flush() {
        if (!isReady()) {
            return;
        }
        try {
            out.flush();
        } catch (IOException ex) {
            AppUtils.logError(null, TAG, String.format("Flushing to printer at %s failed: %s", address,
                    ex.getMessage()), ex.getStackTrace());
            close();
        }
    }

    /**
     * Fields are cleared first so isReady fails at once. The map entry is removed only if it still
     * points here, so closing a replaced link leaves its successor registered.
     */
    private synchronized void close() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                AppUtils.log(null, TAG, String.format("Closing the printer link %s failed: %s", address,
                        ex.getMessage()));
            }
        }
        synchronized (OPEN_LINKS) {
            if (OPEN_LINKS.get(address) == this) {
                OPEN_LINKS.remove(address);
            }
        }
    }
}
