package br.com.torvelio.ixmefen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import br.com.torvelio.ixmefen.activities.MainActivity;
import br.com.torvelio.ixmefen.activities.SetupActivity;
import xcheng.XChengPrinterService;

/**
 * Starts the app as a phone would, with the stand-ins of stubs/: the backend on a localhost port,
 * the USB scale (when scale.weight or scale.weight.file is given), a USB printer, the XCheng printer
 * service and a network printer on 127.0.0.1:9100 that prints what it receives. Setup fields come
 * from ixmefen.url, ixmefen.user, ixmefen.password, ixmefen.printer and ixmefen.printerLocation, or
 * from a config.xml (ixmefen.config, a file put on the phone's storage before the start).
 * Run only when named: mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final long t0 = System.currentTimeMillis();
        ShadowLog.stream = new java.io.PrintStream(System.out, true) {
            @Override
            public void println(String x) {
                super.println((System.currentTimeMillis() - t0) + " " + x);
            }
        };
        int port = Integer.getInteger("ixmefen.port", backend.BackendServer.DEFAULT_PORT);
        long seconds = Long.getLong("ixmefen.seconds", 30);
        backend.BackendServer.start(port);
        startNetworkPrinter();
        AndroidHost host = new AndroidHost();
        Devices.installXCheng(host.app);
        Devices.attachPrinter(host.app);
        if (System.getProperty("ixmefen.config") != null) {
            Files.copy(Paths.get(System.getProperty("ixmefen.config")),
                    new File(Environment.getExternalStorageDirectory(), "config.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (System.getProperty("scale.weight") != null || System.getProperty("scale.weight.file") != null) {
            Devices.attachScale(host.app);
        }
        host.launch(new Intent(host.app, MainActivity.class));
        boolean setupDone = false;
        String lastPage = null;
        String lastToast = null;
        int shown = 0;
        int xchengBytes = XChengPrinterService.printed().length;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            host.pump();
            while (shown < host.activities.size()) {
                System.out.println("=== Activity started: " + host.activities.get(shown++).getClass().getSimpleName() + " ===");
            }
            SetupActivity setup = host.last(SetupActivity.class);
            if (setup != null && !setup.isFinishing() && !setupDone
                    && (System.getProperty("ixmefen.url") != null || System.getProperty("ixmefen.config") != null)
                    && setup.printer.getAdapter() != null) {
                fillSetup(setup);
                setupDone = true;
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                System.out.println("=== Toast: " + toast + " ===");
                lastToast = toast;
            }
            byte[] printed = XChengPrinterService.printed();
            if (printed.length != xchengBytes) {
                System.out.println("=== XCheng printer service received " + (printed.length - xchengBytes) + " bytes ===\n"
                        + readable(java.util.Arrays.copyOfRange(printed, xchengBytes, printed.length)) + "\n=== end of job ===");
                xchengBytes = printed.length;
            }
            String page = host.page();
            if (page != null && !page.equals(lastPage)) {
                System.out.println("=== WebView page ===\n" + page + "\n=== end of page ===");
                lastPage = page;
            }
            Thread.sleep(50);
        }
        host.stop();
        backend.BackendServer.stop();
    }

    /**
     * Types the given settings into setup and presses its button, as a user would; a field whose
     * setting is not given keeps what setup filled in.
     */
    private static void fillSetup(SetupActivity setup) {
        setup.serverUrl.setText(System.getProperty("ixmefen.url", setup.serverUrl.getText().toString()));
        setup.user.setText(System.getProperty("ixmefen.user", setup.user.getText().toString()));
        setup.password.setText(System.getProperty("ixmefen.password", setup.password.getText().toString()));
        setup.printerLocation.setText(System.getProperty("ixmefen.printerLocation", setup.printerLocation.getText().toString()));
        Spinner printer = setup.printer;
        String wanted = System.getProperty("ixmefen.printer");
        for (int i = 0; wanted != null && i < printer.getAdapter().getCount(); i++) {
            if (printer.getAdapter().getItem(i).toString().toLowerCase().contains(wanted.toLowerCase())) {
                printer.setSelection(i);
            }
        }
        System.out.println("=== Setup: " + setup.serverUrl.getText() + " as " + setup.user.getText()
                + ", printer " + printer.getSelectedItem() + " of " + setup.printerNames + " ===");
        setup.findViewById(R.id.btConnect).performClick();
    }

    /**
     * The printable text of a print job; a run of other bytes (commands, images) shows as one '.'.
     */
    private static String readable(byte[] job) {
        StringBuilder text = new StringBuilder();
        for (byte b : job) {
            boolean plain = b == '\n' || (b >= 32 && b < 127);
            if (plain || text.length() == 0 || text.charAt(text.length() - 1) != '.') {
                text.append(plain ? (char) b : '.');
            }
        }
        return text.toString();
    }

    /**
     * A network receipt printer at 127.0.0.1:9100 that prints the text of each job it receives.
     */
    private static void startNetworkPrinter() {
        Thread printer = new Thread(() -> {
            try (ServerSocket server = new ServerSocket(9100)) {
                while (true) {
                    try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                        // The app keeps the connection open: a job ends when nothing more comes.
                        client.setSoTimeout(1500);
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        try {
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                received.write(buffer, 0, n);
                            }
                        } catch (SocketTimeoutException endOfJob) {
                            // printed below
                        }
                        byte[] job = received.toByteArray();
                        System.out.println("=== Network printer received " + job.length + " bytes ===\n" + readable(job) + "\n=== end of job ===");
                    }
                }
            } catch (Exception e) {
                System.out.println("Network printer stopped: " + e.getMessage());
            }
        });
        printer.setDaemon(true);
        printer.start();
    }
}
