package server;

import br.com.torvelio.ixmefen.services.HardwareService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import util.AppUtils;

/**
 * Serves one TCP client of the hardware service: its "ANDROID_START|…|ANDROID_END" line is
 * answered with handleCommand's reply on a line of its own, then the connection is closed, which
 * ends the client's read.
 */
public final class ClientHandler extends Thread {
    public final HardwareService service;
    public final Socket socket;

    public ClientHandler(HardwareService service, Socket socket) {
        this.service = service;
        this.socket = socket;
    }

    @Override
    public final void run() {
        try (Socket s = socket;
             BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
             PrintWriter writer = new PrintWriter(s.getOutputStream())) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("ANDROID_START|") && line.endsWith("|ANDROID_END")) {
                    writer.println(HardwareService.handleCommand(service, line));
                    writer.flush();
                    break;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(service, "ClientHandler", e.getMessage(), e.getStackTrace());
        }
        AppUtils.log(service, "Client disconnected");
    }
}
