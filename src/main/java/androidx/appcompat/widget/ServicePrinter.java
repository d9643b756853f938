package androidx.appcompat.widget;

import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

import printer2.IPrinterService;
import printer2.PrinterManager;

/**
 * The XCheng service printer: its context, and the printer2.PrinterManager ReceiptPrinter sets when
 * it binds the service.
 */
public final class ServicePrinter {
    public Context context;
    public PrinterManager manager;

    /** The XCheng service printer of this context. */
    public ServicePrinter(Context context) {
        this.context = context;
    }

    /** Whether the printer service is bound. */
    public boolean isConnected() {
        return manager != null && manager.service != null;
    }

    /** Sends the bytes to the printer through the bound service (transaction 15). */
    public void send(byte[] bytes) throws IOException {
        IPrinterService service = manager == null ? null : manager.service;
        if (service == null) throw new IOException("XCheng printer service is not bound");
        try {
            service.sendBytes(bytes, manager.callback);
        } catch (RemoteException e) {
            throw new IOException("XCheng printer service failed", e);
        }
    }
}
