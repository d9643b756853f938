package androidx.activity.result;

import android.content.Context;

import java.util.ArrayList;

import manager.PrinterManager;

import printer.PrinterInfo;

/**
 * The app's printer discovery holder (not part of androidx): the context to search with, the
 * Bluetooth printer manager, and the local printer services to look for by package name.
 */
public final class PrinterDiscovery {
    public final Context context;
    public final PrinterManager printerManager;
    public final ArrayList<PrinterInfo> printerServices = new ArrayList<>();

    public PrinterDiscovery(Context context, PrinterManager printerManager) {
        this.context = context;
        this.printerManager = printerManager;
        printerServices.add(new PrinterInfo("com.xcheng.printerservice", 3, "", ""));
    }
}
