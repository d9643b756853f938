package printer2;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The XCheng printer service's interface, as the app calls it (PrinterServiceProxy).
 */
public interface IPrinterService extends IInterface {
    String DESCRIPTOR = "com.xcheng.printerservice.IPrinterService";

    void registerCallback(PrinterCallbackStub callback) throws RemoteException;

    void sendBytes(byte[] bytes, PrinterCallbackStub callback) throws RemoteException;

    void sendStringWithCallback(String text, PrinterCallbackStub callback) throws RemoteException;
}
