package androidx.activity.result;

import android.content.Context;

import java.util.ArrayList;

import manager.PrinterManager;

import printer.PrinterInfo;

/**
 * The app's printer discovery holder (not part of androidx): the context to search with, the
 * Bluetooth printer manager, and the local printer services to look for by package name.
 */
public final class e_2 {
    public final Context a;
    public final PrinterManager b;
    public final ArrayList<PrinterInfo> c = new ArrayList<>();

    public e_2(Context context, PrinterManager printerManager) {
        this.a = context;
        this.b = printerManager;
        c.add(new PrinterInfo("com.xcheng.printerservice", 3, "", ""));
    }
}
