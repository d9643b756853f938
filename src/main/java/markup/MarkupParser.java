/*
 * Turns the markup in the public text field into PrintLine objects for a ReceiptPrinter target.
 * The shared column parser is configured with the printer's widths and the ESC/POS alignment and
 * cut commands. parse builds one PrintLine per input line, and each PrintLine calls back into this
 * parser, whose overrides make MarkupElement pieces.
 */
package markup;

import layout.ColumnParser;
import layout.PrintLine;

import printer.EscPosCommands;
import printer.ReceiptPrinter;

/**
 * Parses receipt markup for ReceiptPrinter's EscPosCommands target (printText, printTextFeed).
 */
public final class MarkupParser extends ColumnParser {

    /** The markup to parse; lines are separated by "\n". */
    public String text;

    public MarkupParser(ReceiptPrinter printer) {
        super(printer.getLineWidth(), printer.alignedWidth,
                new byte[][] { EscPosCommands.ALIGN_LEFT, EscPosCommands.ALIGN_CENTER, EscPosCommands.ALIGN_RIGHT },
                EscPosCommands.CUT);
    }

    public final PrintLine[] parse() {
        // Null text yields no lines instead of one empty line.
        if (text == null) return new PrintLine[0];
        // Splits on LF or CRLF; a lone CR is not a break. String.split drops trailing empty
        // strings, so "a\n\n" gives one line, while empty text gives one empty line.
        String[] lines = text.split("\n|\r\n");
        PrintLine[] parsed = new PrintLine[lines.length];
        for (int i = 0; i < lines.length; i++) parsed[i] = new PrintLine(this, lines[i]);
        return parsed;
    }

    @Override
    protected Object text(String text, boolean bold, boolean underline, boolean lineStart) {
        return new MarkupElement(text, bold, underline, lineStart);
    }

    @Override
    protected Object bytes(byte[] bytes) {
        return new MarkupElement(bytes);
    }

    @Override
    protected Object[] newArray(int size) {
        return new MarkupElement[size];
    }
}
