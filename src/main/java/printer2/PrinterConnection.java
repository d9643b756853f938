/*
 * Handles the bind lifecycle of the printer service. On connect it wraps the binder as an
 * IPrinterService and stores it on its manager. It then registers the callback stub through the
 * manager reached via the holder's ServicePrinter. On disconnect it clears the stored service so
 * later code sees null.
 */
package printer2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import androidx.appcompat.widget.ServicePrinter;

import util.AppUtils;

public final class PrinterConnection implements ServiceConnection {
    public final PrinterManager manager;

    public PrinterConnection(PrinterManager printerManager) {
        this.manager = printerManager;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        PrinterManager manager = this.manager;
        Context context = manager.context;
        AppUtils.log(context, "XChengPrinterManager onServiceConnected");
        IPrinterService printerService = null;
        // A same-process binder yields its local object from queryLocalInterface and is used
        // directly, while a remote one is wrapped in PrinterServiceProxy; a null binder leaves the
        // service null.
        if (service != null) {
            IInterface queryLocalInterface = service.queryLocalInterface("com.xcheng.printerservice.IPrinterService");
            if (queryLocalInterface != null && (queryLocalInterface instanceof IPrinterService)) {
                printerService = (IPrinterService) queryLocalInterface;
            } else {
                printerService = new PrinterServiceProxy(service);
            }
        }
        manager.service = printerService;
        ServicePrinter owner = manager.host.owner;
        AppUtils.log(owner.context, "XChengConnection connected to printer. Init.");
        // Registration uses the manager reached through owner.manager, which may differ from
        // this.manager.
        PrinterManager ownerManager = owner.manager;
        Context ownerContext = ownerManager.context;
        try {
            // Registration is skipped while that manager has no service; any exception from the
            // call, including RemoteException, is caught and logged so the connect callback itself
            // does not fail.
            if (ownerManager.service != null) {
                AppUtils.logWithTag(ownerContext, "XChengPrinterManager", "printerInit");
                IPrinterService ownerService = ownerManager.service;
                PrinterCallbackStub callback = ownerManager.callback;
                ownerService.registerCallback(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError(ownerContext, "XChengPrinterManager", "printerInit error " + e.getMessage(), e.getStackTrace());
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        PrinterManager manager = this.manager;
        Context context = manager.context;
        AppUtils.log(context, "XChengPrinterManager onServiceDisconnected");
        manager.service = null;
    }
}
