/*
 * Wraps a PrintChannel, holds printer command byte arrays, builds centred QR code raster images
 * and writes flushed line feeds. qrBitmap encodes text with ZXing, enlarges each module by a
 * whole-number scale, packs dots eight to a byte with the most significant bit first, and pads
 * every row to the printer width inside a buffer from rasterHeader. ReceiptPrinter and LinePrinter
 * turn CUT into the hex text that replaces "</cut>", and ReceiptPrinter applies parsed markup
 * elements to this object.
 */
package printer;

import channel.PrintChannel;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.EnumMap;
import java.util.Map;

public final class EscPosCommands {

    public final PrintChannel printer;

    public EscPosCommands(PrintChannel printer) {
        this.printer = printer;
    }
    public final static byte[] CODE_PAGE = new byte[] { 27, 116, 6 };
    public final static byte[] CUT = new byte[] { 27, 105 };
    public final static byte[] ALIGN_LEFT = new byte[] { 27, 97, 0 };
    public final static byte[] ALIGN_CENTER = new byte[] { 27, 97, 1 };
    public final static byte[] ALIGN_RIGHT = new byte[] { 27, 97, 2 };
    public final static byte[] BOLD_OFF = new byte[] { 27, 69, 0 };
    public final static byte[] BOLD_ON = new byte[] { 27, 69, 1 };
    public final static byte[] FONT_SIZE_1 = new byte[] { 27, 33, 3 };
    public final static byte[] FONT_SIZE_2 = new byte[] { 27, 33, 8 };
    public final static byte[] FONT_SIZE_3 = new byte[] { 27, 33, 16 };
    public final static byte[] FONT_SIZE_4 = new byte[] { 27, 33, 32 };
    public final static byte[] FONT_SIZE_5 = new byte[] { 27, 33, 48 };
    public final static byte[] UNDERLINE_OFF = new byte[] { 27, 45, 0 };
    public final static byte[] UNDERLINE_ON = new byte[] { 27, 45, 2 };

    public byte[] codePage = CODE_PAGE;

    // Renders the data as a QR code raster image (GS v 0), horizontally centred in the printer width.
    public static byte[] qrBitmap(int qrPixels, int printerWidthDots, String data) {
        // Stays null when encoding throws, and the method then returns an 8-byte header with zero
        // width and height.
        ByteMatrix matrix = null;

        try {
            Map<EncodeHintType, String> hints = new EnumMap<EncodeHintType, String>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            QRCode code = Encoder.encode(data, ErrorCorrectionLevel.L, hints);
            matrix = code.getMatrix();
        } catch (WriterException e) {
            e.printStackTrace();
        }

        if (matrix == null) {
            return rasterHeader(0, 0);
        }

        int srcWidth = matrix.getWidth();
        int srcHeight = matrix.getHeight();

        // Scale is qrPixels divided by the module count, rounded: a 25-module code at qrPixels 200
        // gives 8, while qrPixels below 13 rounds to 0 and returns an empty image.
        int scale = Math.round((float) qrPixels / srcWidth);
        if (scale < 1) {
            return rasterHeader(0, 0);
        }

        // At 25 modules and scale 8 the code is 200 dots, or 25 bytes; a 384-dot printer gives
        // 48-byte rows, so padding is 11 bytes left and 12 right. The scaled code must not be
        // wider than the row, because negative padding makes System.arraycopy throw.
        int qrWidthBytes = (int) Math.ceil((srcWidth * scale) / 8.0f);
        int rowWidthBytes = (int) Math.ceil(printerWidthDots / 8.0f);

        int leftPadBytes = (rowWidthBytes - qrWidthBytes) / 2;
        int rightPadBytes = rowWidthBytes - qrWidthBytes - leftPadBytes;

        // Height is the module rows times scale, since each packed source row is written scale
        // times.
        byte[] out = rasterHeader(rowWidthBytes, srcHeight * scale);

        // Image data starts right after the 8 header bytes.
        int writeOffset = 8;

        for (int y = 0; y < srcHeight; y++) {

            byte[] rowBitmap = new byte[qrWidthBytes];

            // Starting zoomCount at scale makes the first bit read module 0; each module is then
            // repeated for scale bits before the next is read, and bits past the last module stay
            // off to fill the final byte.
            int zoomCount = scale;
            int srcX = -1;
            boolean matrixVal = false;

            for (int b = 0; b < qrWidthBytes; b++) {
                int dotByte = 0;

                for (int bit = 0; bit < 8; bit++) {

                    if (zoomCount == scale) {
                        srcX++;

                        if (srcX < srcWidth) {
                            matrixVal = (matrix.get(srcX, y) == 1);
                        } else {
                            matrixVal = false;
                        }

                        zoomCount = 0;
                    }

                    if (matrixVal) {
                        dotByte |= (1 << (7 - bit));
                    }

                    zoomCount++;
                }

                rowBitmap[b] = (byte) dotByte;
            }

            // Each packed row is copied scale times between zero-byte padding, so writeOffset ends
            // exactly at the end of the buffer.
            for (int i = 0; i < scale; i++) {

                System.arraycopy(new byte[leftPadBytes], 0, out, writeOffset, leftPadBytes);
                writeOffset += leftPadBytes;

                System.arraycopy(rowBitmap, 0, out, writeOffset, qrWidthBytes);
                writeOffset += qrWidthBytes;

                System.arraycopy(new byte[rightPadBytes], 0, out, writeOffset, rightPadBytes);
                writeOffset += rightPadBytes;
            }
        }

        return out;
    }

    /**
     * Uses the same header layout as Connection.rasterHeader, with widthBytes counting bytes of
     * eight dots each, so the buffer holds widthBytes * height data bytes after the header.
     */
    public static byte[] rasterHeader(int widthBytes, int height) {
        int xl = widthBytes % 256;
        int xh = widthBytes / 256;

        int yl = height % 256;
        int yh = height / 256;

        int size = 8 + (widthBytes * height);
        byte[] out = new byte[size];

        byte[] header = new byte[] {
                0x1D,           // GS
                0x76,           // v
                0x30,           // 0
                0x00,           // mode
                (byte) xl,      // xL
                (byte) xh,      // xH
                (byte) yl,      // yL
                (byte) yh       // yH
        };

        System.arraycopy(header, 0, out, 0, header.length);
        return out;
    }

    /**
     * Writes nothing when isReady() is false; otherwise the line feed is flushed at once.
     */
    public final void feedLine() {
        if (printer.isReady()) {
            byte[] lf = new byte[] { '\n' };
            printer.write(lf);
            printer.flush();
        }
    }
}
