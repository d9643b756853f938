package printer2;

import android.os.IBinder;

/**
 * IPrinterService's stub. The service side is not part of the app; only the transaction code
 * below is kept.
 */
public abstract class PrinterServiceStub {

    /** The interface-descriptor query, answered with IPrinterService.DESCRIPTOR. */
    public static final int code = IBinder.INTERFACE_TRANSACTION;
}
