package printer2;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service side of IPrinterService: unpacks the transactions PrinterServiceProxy sends (4
 * registerCallback, 7 sendStringWithCallback, 15 sendBytes) after checking their interface token.
 * It attaches no local interface, so even an in-process client talks through PrinterServiceProxy,
 * as PrinterConnection expects.
 */
public abstract class PrinterServiceStub extends Binder {

    /** The interface-descriptor query, answered with IPrinterService.DESCRIPTOR. */
    public static final int code = IBinder.INTERFACE_TRANSACTION;

    protected abstract void registerCallback(IBinder callback) throws RemoteException;

    protected abstract void sendStringWithCallback(String text, IBinder callback) throws RemoteException;

    protected abstract void sendBytes(byte[] bytes, IBinder callback) throws RemoteException;

    @Override
    protected boolean onTransact(int transaction, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (transaction) {
            case 4:
                data.enforceInterface(IPrinterService.DESCRIPTOR);
                registerCallback(data.readStrongBinder());
                break;
            case 7: {
                data.enforceInterface(IPrinterService.DESCRIPTOR);
                String text = data.readString();
                sendStringWithCallback(text, data.readStrongBinder());
                break;
            }
            case 15: {
                data.enforceInterface(IPrinterService.DESCRIPTOR);
                byte[] bytes = data.createByteArray();
                sendBytes(bytes, data.readStrongBinder());
                break;
            }
            case code:
                if (reply != null) reply.writeString(IPrinterService.DESCRIPTOR);
                return true;
            default:
                return super.onTransact(transaction, data, reply, flags);
        }
        if (reply != null) reply.writeNoException();
        return true;
    }
}
