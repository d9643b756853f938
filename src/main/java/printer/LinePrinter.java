/*
 * Splits marked-up text into lines, parses each into columns of elements with LineParser, and
 * prints every element to a BluetoothPrinter followed by a line feed. The constructor derives the
 * dot width from millimetres and dpi, its 8-aligned form and the line count, and sets the
 * printer's code page. printLines does nothing without a printer or when lineWidth is 0.
 */
package printer;

import layout.PrintColumn;
import layout.PrintLine;

import line.LineElement;
import line.LineParser;

public final class LinePrinter {

    public BluetoothPrinter connection = null;
    public final int dpi;
    public final int lineCount;
    public final int lineWidth;
    public final int alignedWidth;

    public LinePrinter(BluetoothPrinter printer, int dpi, float printableWidthMm, int lineWidth, int codePage) {
        if (printer != null) {
            this.connection = printer;
        }

        this.dpi = dpi;
        this.lineWidth = lineWidth;

        // dpi is assigned first because mmToDots reads it. A lineWidth of 0 gives no lines, and
        // printLines then prints nothing.
        int widthDots = mmToDots(printableWidthMm);
        // Rounds up to a multiple of 8: 380 dots gives 384, while 384 stays 384 because (8 - 0) %
        // 8 is 0.
        this.alignedWidth = (widthDots + ((8 - widthDots % 8) % 8));
        this.lineCount = lineWidth == 0 ? 0 : widthDots / lineWidth;

        BluetoothPrinter connTarget = this.connection;
        // A codePage of 0 keeps the printer's CODE_PAGE; any other value builds a new three-byte
        // command whose last byte is the value cast to byte.
        if (connTarget != null && codePage != 0)
            connTarget.codePage = new byte[] { 27, 116, Integer.valueOf(codePage).byteValue() };
    }

    public final int mmToDots(float mm) {
        // For example, 48 mm at 203 dpi gives round(383.6) = 384 dots.
        return Math.round(mm * dpi / 25.4F);
    }

    public final void printLines(String str) {
        BluetoothPrinter connTarget = connection;

        if (connTarget != null && lineWidth != 0) {
            String cleaned = str;

            if (!str.isEmpty()) {
                // Only the first two CUT bytes are read, and they become "1b69", so each "</cut>"
                // reaches LineParser as that hex text.
                byte[] cutBytes = EscPosCommands.CUT;
                StringBuilder tagBuilder = new StringBuilder();
                int idx = 0;
                while (idx < 2) {
                    byte b = cutBytes[idx];
                    int hex = b & 0xFF;
                    String hexStr = Integer.toHexString(hex);
                    if (hexStr.length() == 1) {
                        hexStr = "0" + hexStr;
                    }
                    tagBuilder.append(hexStr);
                    idx++;
                }
                String tag = tagBuilder.toString();
                cleaned = cleaned.replace("</cut>", tag);
            }
            LineParser parser = new LineParser(this);
            // Splits on LF or CRLF; split drops trailing empty strings, so trailing newlines add
            // no lines, while an empty string still yields one empty line.
            String[] lines = cleaned.split("\n|\r\n");
            PrintLine[] parsedLines = new PrintLine[lines.length];

            int lineIndex = 0;
            for (String line : lines) {
                parsedLines[lineIndex] = new PrintLine(parser, line);
                lineIndex++;
            }

            int i = 0;
            while (i < parsedLines.length) {
                PrintLine parsedLine = parsedLines[i];
                PrintColumn[] segments = parsedLine.segments;

                for (PrintColumn segment : segments) {
                    LineElement[] elements = (LineElement[])segment.elements;

                    for (LineElement element : elements) {
                        element.print(connTarget);
                    }
                }
                // Every line, including an empty one, ends with feedLine, which writes only when
                // the connector reports ready.
                connTarget.feedLine();
                i++;
            }
        }
    }
}
