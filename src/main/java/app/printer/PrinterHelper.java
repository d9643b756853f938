package app.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.imaging.ImageEncoder;
import app.printing.ImageTagEncoder;
import util.AppUtils;

/**
 * Receipt helpers of the app: the lines PrintOrderTask puts into the receipt markup, and the date
 * formats it uses. Lines end in a literal backslash-n, which PrintJobThread turns into newlines.
 */
public final class PrinterHelper {

    public static PrinterHelper instance;

    /** The order's opening time on the receipt. */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    /** Stripped of "/", ":", "." and spaces, a timestamp to the millisecond for the receipt file name. */
    public static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US);

    public final Context context;

    public PrinterHelper(Context context) {
        this.context = context;
    }

    /** Called once the printer is connected. The receipts need nothing set up beforehand. */
    public void initialize() {
        AppUtils.log(context, "Initializations", "Printer ready for receipts.");
    }

    /** A centred image line; "" without a bitmap. */
    public static String formatLine(Bitmap bitmap, int widthDots, boolean xcheng) {
        if (bitmap == null) return "";
        String base64 = AppUtils.bitmapToBase64(bitmap);
        String hex = xcheng ? ImageTagEncoder.tagFor(base64, widthDots) : ImageEncoder.encode(base64, widthDots);
        return hex.isEmpty() ? "" : String.format("[C]<img>%s</img>\\n", hex);
    }

    /**
     * The text centred, wrapped at spaces into lines of the printer's width (widthDots / 12
     * characters, as PrintOrderTask counts them); "" without text. Same markup for every printer.
     */
    public static String formatLine(String text, int widthDots, boolean xcheng) {
        if (text == null || text.trim().isEmpty()) return "";
        int chars = widthDots / 12;
        StringBuilder out = new StringBuilder();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (line.length() > 0 && chars > 0 && line.length() + 1 + word.length() > chars) {
                out.append("[C]").append(line).append("\\n");
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        return out.append("[C]").append(line).append("\\n").toString();
    }
}
