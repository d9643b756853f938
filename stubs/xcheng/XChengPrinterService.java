/*
 * Stand-in for the XCheng printer service: another app on XCheng POS devices (package
 * com.xcheng.printerservice) that drives their built-in printer and that ReceiptPrinter binds with
 * the action com.xcheng.printerservice.IPrinterService. It can't be had here, so this plain
 * Service answers the Binder transactions PrinterServiceProxy sends (4 registerCallback,
 * 7 sendStringWithCallback, 15 sendBytes) after checking their interface token, and keeps the
 * bytes sent with 15 in a static buffer, for a run or test to read the printed bytes (printed()).
 *
 * The host's part (main code can't use Robolectric's shadows), done by the launcher or test before
 * the app binds:
 *   Intent intent = new Intent(XChengPrinterService.ACTION).setPackage(XChengPrinterService.PACKAGE);
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *           intent, XChengPrinterService.COMPONENT, new XChengPrinterService().onBind(intent));
 *   PackageInfo info = new PackageInfo();
 *   info.packageName = XChengPrinterService.PACKAGE;
 *   shadowOf(application.getPackageManager()).installPackage(info);
 * Robolectric then hands the binder to the app's ServiceConnection when the main looper runs.
 */
package xcheng;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

import printer2.IPrinterService;

public class XChengPrinterService extends Service {

    public static final String PACKAGE = "com.xcheng.printerservice";
    public static final String ACTION = "com.xcheng.printerservice.IPrinterService";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, PACKAGE + ".PrinterService");

    private static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private final IBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** All bytes sent with code 15 so far. */
    public static synchronized byte[] printed() {
        return bytes.toByteArray();
    }

    public static synchronized void clear() {
        bytes.reset();
    }

    private static final class ServiceBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 4:
                case 7:
                    data.enforceInterface(IPrinterService.DESCRIPTOR);
                    break;
                case 15: {
                    data.enforceInterface(IPrinterService.DESCRIPTOR);
                    byte[] sent = data.createByteArray();
                    synchronized (XChengPrinterService.class) {
                        if (sent != null) bytes.write(sent, 0, sent.length);
                    }
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            if (reply != null) reply.writeNoException();
            return true;
        }
    }
}
