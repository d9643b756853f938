package receipt;

import layout.ColumnParser;

import printer.Connection;
import printer.ReceiptPrinter;

/**
 * Parses receipt markup for ReceiptPrinter's Connection target (the XCheng service, printLines).
 * Text runs become TextElements holding Connection's shared BOLD_ and UNDERLINE_ arrays, which
 * printLines compares by reference; printLines merges a line's text runs, so each TextElement
 * sets the code page itself.
 */
public final class ReceiptParser extends ColumnParser {

    public ReceiptParser(ReceiptPrinter printer) {
        super(printer.getLineWidth(), printer.alignedWidth,
                new byte[][] { Connection.ALIGN_LEFT, Connection.ALIGN_CENTER, Connection.ALIGN_RIGHT },
                Connection.CUT);
    }

    @Override
    protected Object text(String text, boolean bold, boolean underline, boolean lineStart) {
        return new TextElement(text, bold ? Connection.BOLD_ON : Connection.BOLD_OFF,
                underline ? Connection.UNDERLINE_ON : Connection.UNDERLINE_OFF);
    }

    @Override
    protected Object bytes(byte[] bytes) {
        return new ReceiptElement(bytes);
    }

    @Override
    protected Object[] newArray(int size) {
        return new ReceiptElement[size];
    }
}
