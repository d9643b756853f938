package androidx.appcompat.widget;

import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

import printer2.IPrinterService;
import printer2.PrinterManager;

/**
 * The app's own class (not androidx's), with two uses:
 * - a parsed receipt column: c_3 holds its element array (LineElement[], MarkupElement[] or
 *   ReceiptElement[]);
 * - the XCheng service printer: c_3 is the context, b the printer2.PrinterManager ReceiptPrinter
 *   sets when it binds the service.
 */
public final class b0_2 {
    public Object c_3;
    public Object b;

    /** The XCheng service printer of this context. */
    public b0_2(Context context) {
        this.c_3 = context;
    }

    /** A receipt column holding these elements. */
    public b0_2(Object[] elements) {
        this.c_3 = elements;
    }

    /** Whether the printer service is bound. */
    public boolean l() {
        return b instanceof PrinterManager && ((PrinterManager) b).service != null;
    }

    /** Sends the bytes to the printer through the bound service (transaction 15). */
    public void r(byte[] bytes) throws IOException {
        PrinterManager manager = b instanceof PrinterManager ? (PrinterManager) b : null;
        IPrinterService service = manager == null ? null : manager.service;
        if (service == null) throw new IOException("XCheng printer service is not bound");
        try {
            service.sendBytes(bytes, manager.callback);
        } catch (RemoteException e) {
            throw new IOException("XCheng printer service failed", e);
        }
    }
}
