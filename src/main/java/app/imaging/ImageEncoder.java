package app.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import printer.EscPosCommands;
import printer.ReceiptPrinter;
import util.AppUtils;

/**
 * Turns a PNG into the hex the receipt's &lt;img&gt; tag carries: one ESC/POS GS v 0 raster.
 */
public final class ImageEncoder {

    private ImageEncoder() {
    }

    /** The hex of GS v 0 with the image scaled to widthDots; "" when the image can't be read. */
    public static String encode(String base64Png, int widthDots) {
        byte[][] rows = rasterRows(base64Png, widthDots);
        if (rows == null) return "";
        int rowBytes = rows[0].length;
        byte[] out = EscPosCommands.rasterHeader(rowBytes, rows.length);
        for (int y = 0; y < rows.length; y++) System.arraycopy(rows[y], 0, out, 8 + y * rowBytes, rowBytes);
        return ReceiptPrinter.toHex(out);
    }

    /**
     * The image decoded, scaled to widthDots wide (its own width when widthDots is not positive)
     * and thresholded as AppUtils.convertBitmap does: one packed row per dot line, most
     * significant bit leftmost, 1 for black. Null when it can't be decoded.
     */
    public static byte[][] rasterRows(String base64Png, int widthDots) {
        Bitmap source = null;
        try {
            byte[] png = Base64.decode(base64Png, Base64.DEFAULT);
            source = BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (RuntimeException e) {
            AppUtils.log(null, "Printer", "Image not decodable: " + e.getMessage());
        }
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
            AppUtils.log(null, "Printer", "Image skipped: no bitmap.");
            return null;
        }
        int width = widthDots > 0 ? widthDots : source.getWidth();
        int height = Math.max(1, Math.round((float) source.getHeight() * width / source.getWidth()));
        Bitmap scaled = width == source.getWidth() && height == source.getHeight()
                ? source : Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        AppUtils.convertBitmap(scaled).getPixels(pixels, 0, width, 0, 0, width, height);

        byte[][] rows = new byte[height][(width + 7) / 8];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] == 0xFF000000) rows[y][x >> 3] |= (byte) (0x80 >> (x & 7));
            }
        }
        return rows;
    }
}
