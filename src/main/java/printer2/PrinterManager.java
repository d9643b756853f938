/*
 * Shared state for the printer binding: context for logging, the holder, the callback stub to
 * register, and the service set on connect and cleared on disconnect.
 */
package printer2;

import android.content.Context;

public final class PrinterManager {
    public final Context context;
    public final ConnectionHolder host;
    public PrinterCallbackStub callback = null;
    public final PrinterConnection connection = new PrinterConnection(this);
    public IPrinterService service;

    public PrinterManager(Context context, ConnectionHolder connectionHolder) {
        this.context = context;
        this.host = connectionHolder;
    }
}
