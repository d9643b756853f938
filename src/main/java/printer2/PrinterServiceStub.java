package printer2;

import android.os.IBinder;

/**
 * IPrinterService's stub, of which the app reads only the transaction code below.
 */
public abstract class PrinterServiceStub {

    /** The interface-descriptor query, answered with IPrinterService.DESCRIPTOR. */
    public static final int code = IBinder.INTERFACE_TRANSACTION;
}
