/*
 * Builds the receipt text for one order and saves it as a text file. It looks the order up by id
 * in AppSettings, then composes tagged lines ([C]/[L]/[R] alignment, <b>, <img>, <barcode>)
 * according to the settings flags. The result is written under a PRINT name stamped with the
 * current time. Any exception while building or saving is printed and logged rather than thrown.
 */
package app.ixmefen.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.torvelio.ixmefen.R;
import br.com.torvelio.ixmefen.activities.MainActivity;

import app.imaging.ImageEncoder;
import app.printer.AppSettings;
import app.printer.NamedBytes;
import app.printer.Order;
import app.printer.PrinterHelper;
import app.printing.ImageTagEncoder;
import util.AppUtils;

import java.util.Date;

public final class PrintOrderTask implements Runnable {
    public final int orderId;
    public final String productName;
    public final double weight;
    public final double unitPrice;
    public final OrderFlowTask owner;

    public PrintOrderTask(OrderFlowTask owner, int orderId, String productName, double weight, double unitPrice) {
        this.owner = owner;
        this.orderId = orderId;
        this.productName = productName;
        this.weight = weight;
        this.unitPrice = unitPrice;
    }

    @Override
    public void run() {
        MainActivity activity = this.owner.activity;
        // Creates the shared PrinterHelper on first use with this activity; later runs reuse it.
        if (PrinterHelper.instance == null) {
            PrinterHelper.instance = new PrinterHelper(activity);
        }
        PrinterHelper helper = PrinterHelper.instance;
        String productName = this.productName;
        double weight = this.weight;
        double unitPrice = this.unitPrice;

        // The context comes from the helper, so it is the activity the helper was first built
        // with, not necessarily this owner's.
        Context context = helper.context;
        try {
            AppSettings settings = AppSettings.getInstance(context);
            Order order = null;
            // An id missing from orders returns silently without logging.
            for (Order candidate : settings.orders) {
                if (candidate.id == this.orderId) {
                    order = candidate;
                    break;
                }
            }
            if (order == null) return;

            AppUtils.logInfo(context, "Operations", "PrintOrder");

            // Twelve dots per character; for example, 32 characters give a width of 384.
            int widthDots = settings.printLineChars * 12;
            // Each flag is on only when its setting is exactly 1.
            boolean showLogo = settings.printLogo == 1;
            boolean showEan = settings.printEan == 1;
            boolean showContent = settings.printContent == 1;
            boolean barcodeKeyOk = settings.barcodeOk == 1;
            // printerName is dereferenced here, so a null name ends the run through the catch
            // below. The flag selects the formatLine variant and the image encoder.
            boolean xcheng = settings.printerName.equals("com.xcheng.printerservice");

            byte[] contentBytes = null;
            // Uses the first content file whose name contains "PrintContent". Entries with a null
            // name are skipped.
            for (NamedBytes file : settings.contentFiles) {
                if (file.name != null && file.name.contains("PrintContent")) {
                    contentBytes = file.data;
                    break;
                }
            }

            StringBuilder sb = new StringBuilder();
            if (showLogo) {
                sb.append(PrinterHelper.formatLine(settings.logoBitmap, widthDots, xcheng));
            }
            // "\\n" puts a literal backslash-n into the text, not a newline character, so each
            // line ends with that escape.
            sb.append(String.format("[C]Abertura: %s\\n", PrinterHelper.timeFormat.format(order.date)));
            sb.append("[C]\\n");
            sb.append(PrinterHelper.formatLine(order.name, widthDots, xcheng));
            sb.append("[C]\\n");
            sb.append("[L]<b>ITEM</b>[R]<b>Peso</b>[R]<b>Vlr. KG</b>\\n");
            // Weight is formatted with 3 decimals and the unit price with 2.
            sb.append(String.format("[L]%s[R]%s[R]R$ %s\\n", productName, AppUtils.formatMoney(weight, 3), AppUtils.formatMoney(unitPrice, 2)));
            sb.append("[C]\\n");
            // The total comes from the stored order, not from weight times unitPrice.
            sb.append(String.format("[C]<b>Total: R$ %s</b>\\n", AppUtils.formatMoney(order.total, 2)));
            sb.append("[C]\\n");

            if (showContent) {
                StringBuilder content = new StringBuilder();
                // Missing or empty content, or bytes that BitmapFactory can't decode (it returns
                // null), add nothing even though showContent is on.
                if (contentBytes != null && contentBytes.length != 0) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(contentBytes, 0, contentBytes.length);
                    if (bmp != null) {
                        // Both encoders take the bitmap as base64 plus the dot width; only the
                        // xcheng printer uses ImageTagEncoder.
                        String encoded = xcheng
                                ? ImageTagEncoder.tagFor(AppUtils.bitmapToBase64(bmp), widthDots)
                                : ImageEncoder.encode(AppUtils.bitmapToBase64(bmp), widthDots);
                        content.append(String.format("[C]<img>%s</img>\\n", encoded));
                    }
                }
                sb.append(content.toString());
            }

            if (showEan) {
                // A failed barcode key check still prints the barcode; it only posts a UI warning
                // and logs it. The cast requires the helper's context to be an Activity, or the
                // catch below handles the failure.
                if (!barcodeKeyOk) {
                    Activity activityRef = (Activity) context;
                    activityRef.runOnUiThread(new androidx.activity.UiRunnable(11, helper));
                    AppUtils.logInfo(context, "Operations", context.getString(R.string.stBarcodeKeyError));
                }
                sb.append("[C]\\n");
                sb.append(String.format("[C]<barcode type='ean13' text='none'>%s</barcode>\\n", order.ean));
            }

            // Two blank centered lines come before the cut tag, which ends the text.
            sb.append("[C]\\n[C]\\n</cut>");

            Date now = new Date(System.currentTimeMillis());
            // Slashes, colons, dots and spaces are stripped from the formatted time so it can sit
            // in a file name.
            String fileDate = PrinterHelper.fileDateFormat.format(now).replaceAll("[/:. ]", "");
            AppUtils.saveFile(context, sb.toString(), String.format("PRINT%s.txt", fileDate));
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = ex.getMessage();
            // getMessage may be null, and it is passed on as it is.
            AppUtils.logError(context, "Operations", msg, ex.getStackTrace());
        }
    }
}
