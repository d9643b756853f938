/*
 * Client side of the printer service for a binder in another process. Each method writes the
 * interface token and its arguments into a pooled Parcel and sends a transaction with its own
 * code. It then rethrows any exception the service wrote into the reply.
 */
package printer2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class PrinterServiceProxy implements IPrinterService {
    private final IBinder binder;

    public PrinterServiceProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final void registerCallback(PrinterCallbackStub callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xcheng.printerservice.IPrinterService");
            data.writeStrongBinder(callback);
            // Flags 0 makes this a blocking call that waits for the service's reply.
            binder.transact(4, data, reply, 0);
            // readException rethrows a remote failure here; the finally block still returns both
            // parcels to the pool.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void sendBytes(byte[] bytes, PrinterCallbackStub callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xcheng.printerservice.IPrinterService");
            // The byte array is written before the callback binder, and the service has to read
            // them in this same order.
            data.writeByteArray(bytes);
            data.writeStrongBinder(callback);
            binder.transact(15, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void sendStringWithCallback(String text, PrinterCallbackStub callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xcheng.printerservice.IPrinterService");
            data.writeString(text);
            data.writeStrongBinder(callback);
            binder.transact(7, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
