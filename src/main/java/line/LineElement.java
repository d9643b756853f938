package line;

import bluetooth.BluetoothConnector;

import layout.ColumnParser;

import printer.BluetoothPrinter;
import printer.EscPosCommands;

/**
 * A piece of a parsed receipt line for a Bluetooth printer: a text run, or bytes sent as they
 * are (image, barcode, cut). BluetoothPrinter holds only the "off" commands, so the "on" ones
 * come from EscPosCommands (the same ESC/POS bytes).
 */
public final class LineElement {
    public final String text;
    public final boolean bold;
    public final boolean underline;
    public final boolean lineStart;
    public final byte[] bytes;

    /** lineStart: the line's first text run, which sets the code page first. */
    public LineElement(String text, boolean bold, boolean underline, boolean lineStart) {
        this.text = text;
        this.bold = bold;
        this.underline = underline;
        this.lineStart = lineStart;
        this.bytes = null;
    }

    public LineElement(byte[] bytes) {
        this.text = null;
        this.bold = false;
        this.underline = false;
        this.lineStart = false;
        this.bytes = bytes;
    }

    public final void print(BluetoothPrinter printer) {
        BluetoothConnector out = printer.connection;
        byte[] data = bytes != null ? bytes : ColumnParser.styled(text, bold, underline,
                lineStart ? printer.codePage : new byte[0], printer.codePage,
                EscPosCommands.BOLD_ON, BluetoothPrinter.BOLD_OFF, EscPosCommands.UNDERLINE_ON, BluetoothPrinter.UNDERLINE_OFF);
        if (data.length > 0 && out.isReady()) out.write(data);
    }
}
