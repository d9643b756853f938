package xcheng;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import printer2.PrinterServiceStub;

/**
 * Stands in for the XCheng printer service: another app on XCheng POS devices (package
 * com.xcheng.printerservice) that drives their built-in printer and that ReceiptPrinter binds with
 * the action com.xcheng.printerservice.IPrinterService. It can't be had here, so this plain
 * Service answers the same Binder transactions (4 registerCallback, 7 sendStringWithCallback,
 * 15 sendBytes) and keeps what they send (the callback binder, the strings, the bytes) in a static
 * buffer, for a run or test to read the printed bytes (printed()).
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
public class XChengPrinterService extends Service {

    public static final String PACKAGE = "com.xcheng.printerservice";
    public static final String ACTION = "com.xcheng.printerservice.IPrinterService";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, PACKAGE + ".PrinterService");

    private static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private static final List<String> strings = new ArrayList<>();
    private static IBinder callback;

    private final IBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** All bytes sent with code 15 so far. */
    public static synchronized byte[] printed() {
        return bytes.toByteArray();
    }

    /** All strings sent with code 7 so far. */
    public static synchronized List<String> texts() {
        return new ArrayList<>(strings);
    }

    /** The callback binder last registered with code 4. */
    public static synchronized IBinder callback() {
        return callback;
    }

    public static synchronized void clear() {
        bytes.reset();
        strings.clear();
        callback = null;
    }

    private static final class ServiceBinder extends PrinterServiceStub {
        @Override
        protected void registerCallback(IBinder binder) {
            synchronized (XChengPrinterService.class) {
                callback = binder;
            }
        }

        @Override
        protected void sendStringWithCallback(String text, IBinder binder) {
            synchronized (XChengPrinterService.class) {
                strings.add(text);
            }
        }

        @Override
        protected void sendBytes(byte[] data, IBinder binder) {
            synchronized (XChengPrinterService.class) {
                if (data != null) bytes.write(data, 0, data.length);
            }
        }
    }
}
