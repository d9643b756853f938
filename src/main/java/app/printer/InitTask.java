/*
 * Initializes the scale and the printer on background threads through HardwareServiceClient. Mode
 * 0 sends the scale command 402. A reply containing a pipe restarts that step on a new thread; any
 * other reply becomes settings.scaleId, a toast reports the result, and a mode-1 task is started.
 * Any nonzero mode sends a printer setup command built from the stored printer settings. On a
 * non-empty reply it sets up the shared PrinterHelper and posts a UiRunnable to the main thread.
 */
package app.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import util.AppUtils;

public final class InitTask implements Runnable {
    public final int mode;
    public final AppSettings settings;

    public InitTask(AppSettings settings, int mode) {
        this.mode = mode;
        this.settings = settings;
    }

    public void run() {
        int mode = this.mode;
        AppSettings settings = this.settings;
        if (mode != 0) {
            try {
                Context context = settings.context;
                AppUtils.log(context, "Initializations", String.format("Initializing printer: %s.", settings.printerName));

                String deviceId = settings.deviceId;
                String printerName = settings.printerName;
                // Printer setup is skipped when no name is stored or the name is the text "null".
                if (printerName != null && !printerName.isEmpty() && !settings.printerName.equals("null")) {
                    String printerDescription = settings.printerName;

                    // Nine fields joined by pipes; printer name P1, type 2, 32 line characters and
                    // location L give 1040|P1|2|||32|L||.
                    Object[] args = {
                            "1040",
                            printerDescription,
                            String.valueOf(settings.printerType),
                            "",
                            "",
                            String.valueOf(settings.printLineChars),
                            settings.printerLocation,
                            "",
                            ""};
                    String payload = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s", args);
                    HardwareServiceClient client = new HardwareServiceClient(context, deviceId, payload);
                    client.sendTcpRequest();
                    String response = client.response;

                    // Busy-waits until a reply is set. sendTcpRequest ends in sendServiceIntent
                    // whenever no reply arrived, so response is normally non-null already and the
                    // loop is skipped.
                    while (response == null) {
                        try {
                            response = client.response;
                            if (response != null) {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Disconnecting before the reply is used releases the receiver and the socket
                    // whatever the reply was.
                    client.disconnect();

                    if (!response.isEmpty()) {
                        AppUtils.log(context, "Initializations", String.format("Connected to printer: %s", printerDescription));
                        // The PrinterHelper instance is created on first use and shared;
                        // initialize runs on this background thread.
                        if (PrinterHelper.instance == null) {
                            PrinterHelper.instance = new PrinterHelper(context);
                        }

                        PrinterHelper printer = PrinterHelper.instance;
                        printer.initialize();

                        try {
                            // UI work is posted to the main looper rather than run on this worker
                            // thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new androidx.activity.UiRunnable(10, this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Context context = settings.context;
                AppUtils.log(context, "Initializations", "Initializing scale.");

                String deviceId = settings.deviceId;
                HardwareServiceClient client = new HardwareServiceClient(context, deviceId, "402");
                client.sendTcpRequest();
                String response = client.response;
                // A reply containing a pipe is not taken as a scale id. The client is released, a
                // new mode-0 thread repeats the scale step, and this task ends without starting
                // printer setup.
                if (response != null && response.contains("|")) {
                    client.disconnect();
                    settings.startInitThread();
                    return;
                }

                while (response == null) {
                    try {
                        response = client.response;
                        if (response != null && response.contains("|")) {
                            client.disconnect();
                            settings.startInitThread();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                client.disconnect();

                // An empty reply means no scale answered; either way a mode-1 task is started
                // afterwards to set up the printer.
                if (!response.isEmpty()) {
                    settings.scaleId = response;
                    AppUtils.log(context, "Initializations", String.format("Connected to scale: %s", response));

                    try {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new ToastRunnable(this, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtils.log(context, "Initializations", "No scales were found.");
                    try {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new ToastRunnable(this, 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                InitTask task = new InitTask(settings, 1);
                Thread threadInitTask = new Thread(task);
                threadInitTask.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
