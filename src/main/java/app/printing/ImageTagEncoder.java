package app.printing;

import app.imaging.ImageEncoder;

import printer.Connection;
import printer.ReceiptPrinter;

/**
 * The XCheng variant of ImageEncoder: the image goes as GS v 0 bands (Connection.rasterHeader) of
 * at most 255 dot lines, each line at most 255 bytes wide.
 */
public final class ImageTagEncoder {

    private ImageTagEncoder() {
    }

    /** The hex of the image's GS v 0 bands, scaled to widthDots; "" when it can't be read. */
    public static String tagFor(String base64Png, int widthDots) {
        byte[][] rows = ImageEncoder.rasterRows(base64Png, Math.min(widthDots, 255 * 8));
        if (rows == null || rows[0].length > 255) return "";
        int rowBytes = rows[0].length;
        StringBuilder hex = new StringBuilder();
        for (int top = 0; top < rows.length; top += 255) {
            int bandHeight = Math.min(255, rows.length - top);
            byte[] band = Connection.rasterHeader(rowBytes, bandHeight);
            for (int y = 0; y < bandHeight; y++) System.arraycopy(rows[top + y], 0, band, 8 + y * rowBytes, rowBytes);
            hex.append(ReceiptPrinter.toHex(band));
        }
        return hex.toString();
    }
}
