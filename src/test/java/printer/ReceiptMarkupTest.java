/*
 * Feeds receipt markup through ReceiptPrinter.printText into an in-memory channel, then counts
 * exact byte patterns in what was captured. Each pattern pins both the content and the commands
 * around it. One test checks Connection's raster header on its own.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import channel.PrintChannel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receipt markup rules, through ReceiptPrinter's printText, and the XCheng image's raster header. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptMarkupTest {

    /**
     * Always ready and open, so the printer never has to wait or reopen; every write is appended
     * to out in order, and flush has nothing to push.
     */
    private static final class Capture implements PrintChannel {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public boolean isReady() { return true; }

        public boolean isOpen() { return true; }

        public void write(byte[] bytes) { out.write(bytes, 0, bytes.length); }

        public void flush() { }
    }

    /** Prints on a 32-character, 48 mm printer at 203 dpi. */
    private static byte[] printText(String markup) {
        Capture channel = new Capture();
        new ReceiptPrinter(channel, 203, 48f, 32, 0).printText(markup);
        return channel.out.toByteArray();
    }

    /**
     * Strings become one byte per character in ISO-8859-1; any other part must already be a byte[]
     * or the cast throws.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            byte[] b = part instanceof String ? ((String) part).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) part;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * Counts every start position where part matches, overlaps included.
     */
    private static int count(byte[] data, byte[] part) {
        int n = 0;
        for (int i = 0; i + part.length <= data.length; i++) {
            boolean match = true;
            for (int j = 0; j < part.length && match; j++) match = data[i + j] == part[j];
            if (match) n++;
        }
        return n;
    }

    @Test
    public void columnsArePaddedToTheLineWidthAndBoldIsSwitched() {
        // On 32 columns ITEM and Peso take 8, leaving the 24 spaces between them; centred Total
        // gets (32 - 5) / 2 = 13 spaces, rounded down.
        byte[] out = printText("[L]<b>ITEM</b>[R]Peso\n[C]Total");
        assertEquals(1, count(out, bytes(EscPosCommands.BOLD_ON, "ITEM", EscPosCommands.BOLD_OFF,
                "                        Peso\n")));
        assertEquals(1, count(out, bytes(EscPosCommands.CODE_PAGE, "             Total\n")));
    }

    @Test
    public void imageHexGoesOutAsTheRasterBytes() {
        byte[] raster = EscPosCommands.rasterHeader(1, 2);
        // Non-zero bytes at indexes 8 and 9 make the data distinct, so a hex round trip that lost
        // or shifted a byte would not match.
        raster[8] = (byte) 0xF0;
        raster[9] = 0x0F;
        byte[] out = printText("[C]<img>" + ReceiptPrinter.toHex(raster) + "</img>");
        assertEquals(1, count(out, bytes(EscPosCommands.ALIGN_CENTER, raster, EscPosCommands.ALIGN_LEFT)));
    }

    @Test
    public void xchengRasterHeaderHasTheHighBytes() {
        // 300 = 1 * 256 + 44 and 258 = 1 * 256 + 2, so each value must appear low byte first, then
        // its high byte 1.
        byte[] header = Arrays.copyOf(Connection.rasterHeader(300, 258), 8);
        assertArrayEquals(new byte[] { 0x1D, 'v', '0', 0, 44, 1, 2, 1 }, header);
    }

    @Test
    public void ean13IsPrinted() {
        byte[] out = printText("[C]<barcode type='ean13' text='none'>5901234123457</barcode>\n[L]after");
        // The count 13 after GS k matches the 13 digits that follow; the line after the barcode
        // must still print.
        assertEquals(1, count(out, bytes(new byte[] { 0x1D, 'k', 67, 13 }, "5901234123457")));
        assertEquals(1, count(out, bytes("after\n")));
    }

    @Test
    public void cutTagGivesTheCutBytes() {
        byte[] out = printText("[C]Fim\n</cut>");
        assertEquals(1, count(out, bytes("Fim\n", EscPosCommands.CUT, "\n")));
    }
}
