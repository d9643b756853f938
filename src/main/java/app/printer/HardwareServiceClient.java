/*
 * Sends one command string to a hardware service and keeps its reply in response, trying a TCP
 * socket first and a local broadcast second. The constructor finds the host by searching the
 * neighbour table for a line containing deviceId, falling back to 127.0.0.1. It opens a socket on
 * ServerConfig.port only when another host was found. sendTcpRequest writes the framed payload and
 * reads lines, falling back to sendServiceIntent when the socket fails or nothing arrives. Callers
 * then read response and call disconnect.
 */
package app.printer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import receiver.ServiceResponseReceiver;
import util.AppUtils;
import broadcast.BroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HardwareServiceClient {
    public final String payload;
    public final ServiceResponseReceiver receiver;
    public final int timeoutMillis;
    public final String host;
    public PrintWriter writer;
    public final Context context;
    public BufferedReader reader;
    public Socket socket;
    /**
     * Volatile so the polling loops here and in InitTask see a value written from another thread;
     * null means no reply yet, and an empty string means none arrived.
     */
    public volatile String response;

    public HardwareServiceClient(Context context, String deviceId, String payload) {
        // The receiver is created here but only registered by sendServiceIntent.
        this.receiver = new ServiceResponseReceiver(1, this);
        this.context = context;

        String ip = "";
        if (deviceId != null && !deviceId.isEmpty()) {
            // Look up the device's IP in the ARP table by its identifier.
            try {
                BufferedReader command;
                ip = "";
                // From Android 10 the table is read from the output of ip neigh show; earlier
                // versions read /proc/net/arp directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Process process = Runtime.getRuntime().exec("ip neigh show");
                    process.waitFor();
                    command = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                } else {
                    command = new BufferedReader(new FileReader(new File("/proc/net/arp")));
                }

                String line;
                while (ip.isEmpty() && (line = command.readLine()) != null) {
                    // Colons are stripped before matching, so a line holding "a1:b2:c3:d4:e5:f6"
                    // contains A1B2C3D4E5F6; the first text on that line matching
                    // NetworkPatterns.ipPattern becomes the host.
                    if (line.replace(":", "").toUpperCase().contains(deviceId)) {
                        Matcher matcher = NetworkPatterns.ipPattern.matcher(line);
                        if (matcher.find()) {
                            ip = matcher.group();
                        }
                    }
                }
                command.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Repeats the same lookup only when the first pass found no address or failed.
            try {
                BufferedReader command;
                if (ip.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Process process = Runtime.getRuntime().exec("ip neigh show");
                        process.waitFor();
                        command = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    } else {
                        command = new BufferedReader(new FileReader(new File("/proc/net/arp")));
                    }

                    String line;
                    while (ip.isEmpty() && (line = command.readLine()) != null) {
                        if (line.replace(":", "").toUpperCase().contains(deviceId)) {
                            Matcher matcher = NetworkPatterns.ipPattern.matcher(line);
                            if (matcher.find()) {
                                ip = matcher.group();
                            }
                        }
                    }
                    command.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The loopback address marks that no device was found; sendTcpRequest checks for it and
        // goes straight to the broadcast path.
        if (ip.isEmpty()) {
            ip = "127.0.0.1";
        }
        this.host = ip;

        this.payload = payload;
        this.response = null;
        this.timeoutMillis = 30000;

        if (!this.host.equals("127.0.0.1")) {
            // Connecting waits at most 5 seconds and each later read at most 30 seconds. On
            // failure closeConnection leaves reader and socket null, so the read in sendTcpRequest
            // throws and it switches to the broadcast path.
            try {
                InetSocketAddress address = new InetSocketAddress(this.host, ServerConfig.port);
                this.socket = new Socket();
                this.socket.connect(address, 5000);
                this.socket.setSoTimeout(this.timeoutMillis);
                this.writer = new PrintWriter(this.socket.getOutputStream());
                this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            } catch (Exception e) {
                e.printStackTrace();
                closeConnection();
            }
        }
    }

    /**
     * Unregisters the receiver and closes the socket; an exception from unregistering is only
     * printed, so the socket is still closed.
     */
    public void disconnect() {
        AppUtils.log(this.context, "HardwareServiceClient", "Disconnect.");

        if (this.receiver != null) {
            try {
                BroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeConnection();
    }

    /**
     * Closes reader, writer and socket in that order and sets reader and socket to null; an
     * exception from one close skips those after it.
     */
    public void closeConnection() {
        try {
            if (this.reader != null) this.reader.close();
            this.reader = null;

            if (this.writer != null) this.writer.close();
            if (this.socket != null) this.socket.close();
            this.socket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a found device, writes the payload framed as ANDROID_START|payload|ANDROID_END, e.g.
     * ANDROID_START|402|ANDROID_END for the scale, and keeps the last line read. The loop ends
     * when the stream closes or a line arrives past the deadline. A blocking read that hits the
     * 30-second socket timeout throws and leads to the broadcast path.
     */
    public void sendTcpRequest() {
        if (!this.host.equals("127.0.0.1")) {
            String debugMsg = String.format("Sending TCP request to %s with %s.", host, payload != null ? payload : "");
            AppUtils.log(this.context, "HardwareServiceClient", debugMsg);

            try {
                String formattedPayload = String.format("ANDROID_START|%s|ANDROID_END", payload);
                writer.println(formattedPayload);
                writer.flush();

                long endTime = System.currentTimeMillis() + timeoutMillis;
                String line;
                while ((line = reader.readLine()) != null && System.currentTimeMillis() < endTime) {
                    this.response = line;
                }
                closeConnection();
            } catch (Exception e) {
                e.printStackTrace();

                AppUtils.log(this.context, "HardwareServiceClient", "Error on TCP request. Sending service intent.");
                closeConnection();
                sendServiceIntent();
                return;
            }

            AppUtils.log(this.context, "HardwareServiceClient", "No response from TCP request. Sending service intent.");
            // The broadcast path runs only when TCP produced no line at all.
            if (this.response == null) {
                sendServiceIntent();
            }
        } else {
            sendServiceIntent();
        }
    }

    /**
     * Registers the receiver for SERVICE_RESPONSE and broadcasts a SERVICE_COMMAND intent carrying
     * the payload in the COMMAND extra. It then checks every 100 ms, for up to 30 seconds, whether
     * response has been set. On timeout or error response becomes an empty string, so it is never
     * null after this method returns.
     */
    public void sendServiceIntent() {
        try {
            AppUtils.log(this.context, "HardwareServiceClient", String.format("Sending service intent with %s.", payload != null ? payload : ""));
            Intent intent = new Intent("SERVICE_COMMAND");
            intent.putExtra("COMMAND", payload);

            BroadcastManager.getInstance(this.context).registerReceiver(this.receiver, new IntentFilter("SERVICE_RESPONSE"));
            BroadcastManager manager = BroadcastManager.getInstance(this.context);
            boolean sent = false;

            long endTime = System.currentTimeMillis() + this.timeoutMillis;
            do {
                // No receiver matches until the service has started: send again until one does.
                if (!sent && (sent = manager.sendBroadcast(intent))) {
                    manager.sendPendingBroadcasts();
                }
                Thread.sleep(100L);
                if (this.response != null) {
                    break;
                }
            } while (System.currentTimeMillis() < endTime);

            if (this.response == null) this.response = "";
            if (this.response.isEmpty()) {
                AppUtils.log(this.context, "HardwareServiceClient", "No response from service intent.");
            }
        } catch (Exception e) {
            e.printStackTrace();

            this.response = "";
            AppUtils.log(this.context, "HardwareServiceClient", "Error on service intent.");

            // On error the receiver is unregistered here; on success it stays registered until
            // disconnect.
            if (this.receiver != null) {
                try {
                    BroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
