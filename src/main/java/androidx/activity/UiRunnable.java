package androidx.activity;

import android.content.Context;
import android.widget.Toast;

import br.com.torvelio.ixmefen.R;
import br.com.torvelio.ixmefen.activities.MainActivity;

import app.ixmefen.tasks.FetchCallback;
import app.printer.InitTask;
import app.printer.PrinterHelper;

/**
 * Main-thread steps. Kind 8: after an add-order reply of -3 the orders were fetched again and the
 * default screen comes back. Kind 10: the printer answered, which is told to the user. Kind 11: the
 * barcode key is not set.
 */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final Object owner;

    public UiRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
                MainActivity.showDefaultScreen(((FetchCallback) owner).activity);
                return;
            case 10: {
                Context context = ((InitTask) owner).settings.context;
                Toast.makeText(context, context.getString(R.string.stConnectedToPrinter, ((InitTask) owner).settings.printerName), Toast.LENGTH_SHORT).show();
                return;
            }
            case 11: {
                Context context = ((PrinterHelper) owner).context;
                Toast.makeText(context, context.getString(R.string.stBarcodeKeyError), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
