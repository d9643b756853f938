/*
 * Adapts the shared column parser to Bluetooth printing: the printer's line and aligned widths
 * plus the ESC/POS left, center and right alignment commands and the cut command configure it, and
 * every element it produces is a LineElement.
 */
package line;

import layout.ColumnParser;

import printer.EscPosCommands;
import printer.LinePrinter;

/**
 * Parses receipt markup for LinePrinter (Bluetooth printers).
 */
public final class LineParser extends ColumnParser {

    public LineParser(LinePrinter printer) {
        super(printer.lineWidth, printer.alignedWidth,
                new byte[][] { EscPosCommands.ALIGN_LEFT, EscPosCommands.ALIGN_CENTER, EscPosCommands.ALIGN_RIGHT },
                EscPosCommands.CUT);
    }

    @Override
    protected Object text(String text, boolean bold, boolean underline, boolean lineStart) {
        return new LineElement(text, bold, underline, lineStart);
    }

    @Override
    protected Object bytes(byte[] bytes) {
        return new LineElement(bytes);
    }

    @Override
    protected Object[] newArray(int size) {
        // Typed as LineElement[] so the columns hold the element type LineElement.print expects.
        return new LineElement[size];
    }
}
