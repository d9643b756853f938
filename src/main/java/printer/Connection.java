/*
 * Wraps a ServicePrinter and holds the printer command byte arrays used by ReceiptPrinter's line
 * printing, a raster buffer helper and a method that sends one space. ReceiptPrinter's printLines
 * reads CUT, BOLD_ON and UNDERLINE_ON from here and compares bold and underline against these
 * exact arrays. Its Connection constructor also replaces codePage when given a nonzero code page.
 */
package printer;

import androidx.appcompat.widget.ServicePrinter;

import java.io.IOException;

public final class Connection {

    public final ServicePrinter printer;

    public Connection(ServicePrinter printer) {
        this.printer = printer;
    }

    public final static byte[] CODE_PAGE = new byte[] { 27, 116, 6 };
    public final static byte[] CUT = new byte[] { 29, 86, 1 };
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

    /**
     * Returns the 8 header bytes followed by width * height zero bytes for the caller to fill.
     * Each dimension is split as value % 256 and value / 256, so a width of 300 gives 44 and 1.
     */
    public static byte[] rasterHeader(int width, int height) {
        byte[] out = new byte[8 + (width * height)];
        byte[] header = new byte[] {
                0x1D,           // GS
                0x76,           // v
                0x30,           // 0
                0x00,           // mode
                (byte) (width % 256),      // xL
                (byte) (width / 256),      // xH
                (byte) (height % 256),      // yL
                (byte) (height / 256)       // yH
        };
        System.arraycopy(header, 0, out, 0, header.length);
        return out;
    }

    public final void printSpace() {
        // Writes nothing when isConnected() returns false. An IOException is printed and swallowed.
        if (!printer.isConnected()) return;
        // The single space is sent as its UTF-8 encoding.
        try { printer.send(" ".getBytes("UTF-8")); }
        catch (IOException e) { e.printStackTrace(); }
    }
}
