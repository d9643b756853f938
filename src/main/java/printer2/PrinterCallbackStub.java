/*
 * Receives callback transactions from a remote printer service as a Binder registered under the
 * callback interface descriptor. onTransact forwards each call to dispatchTransact, which checks
 * the interface token, reads the arguments for known codes and logs error reports through the
 * manager's context.
 */
package printer2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import util.AppUtils;

public final class PrinterCallbackStub extends Binder implements IInterface {
    public final PrinterManager manager;

    /**
     * attachInterface makes queryLocalInterface on this binder return this object when caller and
     * stub share a process.
     */
    public PrinterCallbackStub(PrinterManager printerManager) {
        this.manager = printerManager;
        attachInterface(this, "com.xcheng.printerservice.IPrinterCallback");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return dispatchTransact(code, data, reply, flags);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Each known code calls enforceInterface before reading, so a parcel for another interface
        // fails instead of being misread; code 2's two longs are read and dropped.
        switch (code) {
            case 1:
                data.enforceInterface("com.xcheng.printerservice.IPrinterCallback");
                int errorCode = data.readInt();
                String message = data.readString();
                AppUtils.log(manager.context, "XChengPrinterManager onException code = " + errorCode + " msg=" + message);
                return true;
            case 2:
                data.enforceInterface("com.xcheng.printerservice.IPrinterCallback");
                data.readLong();
                data.readLong();
                return true;
            case 3:
                data.enforceInterface("com.xcheng.printerservice.IPrinterCallback");
                return true;
            // Answers the framework's descriptor query; unknown codes fall to Binder's default
            // handling.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.xcheng.printerservice.IPrinterCallback");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
