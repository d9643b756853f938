package app.ixmefen.tasks;

import br.com.torvelio.ixmefen.activities.SetupActivity;

import app.printer.AppSettings;
import app.printer.HardwareServiceClient;

/**
 * Setup's printer list. Kind 0, off the main thread: asks the hardware service for its printers
 * (command 101). Kind 1, on the main thread: shows the reply.
 */
public final class PrinterListTask implements Runnable {
    public final SetupActivity activity;
    public final int kind;
    public final String reply;

    public PrinterListTask(SetupActivity activity, int kind, String reply) {
        this.activity = activity;
        this.kind = kind;
        this.reply = reply;
    }

    public void run() {
        if (kind != 0) {
            activity.showPrinters(reply);
            return;
        }
        HardwareServiceClient client = new HardwareServiceClient(activity, AppSettings.getInstance(activity).deviceId, "101");
        client.sendTcpRequest();
        client.disconnect();
        activity.runOnUiThread(new PrinterListTask(activity, 1, client.response != null ? client.response : ""));
    }
}
