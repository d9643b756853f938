/*
 * Prints marked-up receipt text through one of two targets chosen by the constructor: an
 * EscPosCommands channel in mode 0 or a service-backed Connection in mode 1, kept in the untyped
 * target field. Every constructor derives the printable dot width, its 8-aligned form and the line
 * count, and sets a code page on the target. printText and printTextFeed parse with MarkupParser
 * and apply elements to the EscPosCommands target, while printLines parses with ReceiptParser,
 * merges runs of text elements and prints them to the Connection target. Each print method first
 * turns "</cut>" into the hex of the matching CUT bytes.
 */
package printer;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.ServicePrinter;

import channel.PrintChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import layout.PrintColumn;
import layout.PrintLine;

import markup.MarkupElement;
import markup.MarkupParser;

import printer2.ConnectionHolder;
import printer2.PrinterCallbackStub;

import printer2.PrinterManager;

import receipt.ReceiptElement;
import receipt.ReceiptParser;
import receipt.TextElement;

import util.AppUtils;

public final class ReceiptPrinter {

    /**
     * 0 after the EscPosCommands constructor and 1 after the Connection constructor; mmToDots
     * gives the same value in either mode.
     */
    public int mode = 0;
    public final int dpi;
    public final int lineCount;
    public final int lineWidth;
    public final int alignedWidth;
    /**
     * Holds an EscPosCommands, a Connection or null; each print method casts it to the type it
     * needs and prints nothing when it is null.
     */
    public Object target = null;

    public ReceiptPrinter(PrintChannel printer, int dpi, float printableWidthMm, int lineWidth, int codePage) {
        // A null PrintChannel passes a null EscPosCommands, so target stays null and every print
        // method returns without output.
        this(printer == null ? null : new EscPosCommands(printer), dpi, printableWidthMm, lineWidth, codePage);
    }

    public ReceiptPrinter(ServicePrinter device, int dpi, float printableWidthMm, int lineWidth, int codePage) {
        // This path always builds a Connection, so target is set even before the printer service
        // is bound.
        this(new Connection(device), dpi, printableWidthMm, lineWidth, codePage);
    }

    public ReceiptPrinter(EscPosCommands printer, int dpi, float printableWidthMm, int lineWidth, int codePage) {
        mode = 0;
        target = null;

        // The channel is kept only when it reports ready or open; otherwise target stays null and
        // nothing is ever printed.
        if (printer != null && (printer.printer.isReady() || printer.printer.isOpen())) {
            target = printer;
        }

        this.dpi = dpi;
        this.lineWidth = lineWidth;

        // dpi must be assigned before this call because mmToDots reads it; lineWidth 0 gives a
        // lineCount of 0.
        int widthDots = mmToDots(printableWidthMm);
        this.alignedWidth = (widthDots + ((8 - widthDots % 8) % 8));
        // A lineWidth of 0 gives 0, and the print methods then print nothing. For example, 384
        // dots at lineWidth 12 gives 32.
        this.lineCount = lineWidth == 0 ? 0 : widthDots / lineWidth;

        EscPosCommands cmdTarget = (EscPosCommands)target;
        // A nonzero codePage builds a new three-byte command ending in the value cast to byte,
        // while 0 keeps CODE_PAGE.
        if (cmdTarget != null && codePage != 0) cmdTarget.codePage = new byte[] { 27, 116, Integer.valueOf(codePage).byteValue() };
    }

    public ReceiptPrinter(Connection cmd, int dpi, float printableWidthMm, int lineWidth, int codePage) {
        mode = 1;
        target = null;

        if (cmd != null) {
            ServicePrinter connection = cmd.printer;
            // The message shows on every construction while isConnected() returns false.
            if (!connection.isConnected()) {

                AppUtils.showMessage(connection.context, "XChengConnection connecting to printer...");
                PrinterManager manager = connection.manager;
                // Service setup runs only while the ServicePrinter has no manager; otherwise the
                // constructor only shows the message and keeps cmd as the target.
                if (manager == null) {

                    Context appContext = connection.context;
                    ConnectionHolder holder = new ConnectionHolder(connection);
                    PrinterManager xchengManager = new PrinterManager(appContext, holder);
                    // Stored before binding, so a later constructor on the same ServicePrinter skips this
                    // setup.
                    connection.manager = xchengManager;
                    // The manager gets its callback stub before the service is started or bound.
                    PrinterCallbackStub callback = new PrinterCallbackStub(xchengManager);
                    xchengManager.callback = callback;

                    AppUtils.logEvent(appContext, "XChengPrinterManager", "onPrinterStart");

                    Intent intent = new Intent();
                    intent.setPackage("com.xcheng.printerservice");
                    intent.setAction("com.xcheng.printerservice.IPrinterService");
                    // The service is started as well as bound.
                    appContext.startService(intent);

                    // The manager's connection object receives the binding, and BIND_AUTO_CREATE
                    // creates the service if it is not running.
                    appContext.bindService(intent, xchengManager.connection, Context.BIND_AUTO_CREATE);
                }
            }

            target = cmd;
        }

        this.dpi = dpi;
        this.lineWidth = lineWidth;

        int widthDots = mmToDots(printableWidthMm);
        this.alignedWidth = (widthDots + ((8 - widthDots % 8) % 8));
        this.lineCount = lineWidth == 0 ? 0 : widthDots / lineWidth;

        Connection connTarget = (Connection)target;
        if (connTarget != null && codePage != 0) connTarget.codePage = new byte[] { 27, 116, Integer.valueOf(codePage).byteValue() };
    }

    /**
     * Both branches compute the same rounding, so mode does not change the result: 80 mm at 203
     * dpi gives round(639.4) = 639 dots.
     */
    public final int mmToDots(float mm) {
        switch (mode) {
            case 0:
                return Math.round(mm * dpi / 25.4F);
            default:
                return Math.round(mm * dpi / 25.4F);
        }
    }

    public final void printText(String str) {
        Object target = this.target;
        EscPosCommands escTarget = (EscPosCommands)target;

        if (escTarget != null && lineWidth != 0) {
            // A null or empty string passes through unchanged; otherwise each "</cut>" becomes
            // "1b69", the hex of EscPosCommands.CUT.
            String cleaned = str != null && !str.isEmpty() ? str.replace("</cut>", toHex(EscPosCommands.CUT)) : str;

            MarkupParser parser = new MarkupParser(this);
            parser.text = cleaned;
            // The parser splits and lays out the text itself; each line's elements are applied in
            // column order and then feedLine writes a flushed line feed.
            PrintLine[] lines = parser.parse();

            for (PrintLine line : lines) {
                PrintColumn[] segments = line.segments;

                for (PrintColumn segment : segments) {
                    MarkupElement[] elements = (MarkupElement[])segment.elements;

                    for (MarkupElement element : elements) {
                        element.apply(escTarget);
                    }
                }
                escTarget.feedLine();
            }
        }
    }

    public final void printLines(String str) {
        Object target = this.target;
        Connection connTarget = (Connection)target;

        if (connTarget != null && lineWidth != 0) {
            String cleaned = str;
            // str must not be null here, since isEmpty() is called on it directly.
            if (!str.isEmpty()) {
                byte[] cutBytes = Connection.CUT;
                StringBuilder tagBuilder = new StringBuilder();
                int idx = 0;
                // Reads all three Connection.CUT bytes, so each "</cut>" becomes "1d5601".
                while (idx < 3) {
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

            ReceiptParser parser = new ReceiptParser(this);
            // LF or CRLF separate lines; split drops trailing empty strings, and an empty string
            // yields one empty line.
            String[] lines = cleaned.split("\n|\r\n");
            PrintLine[] parsedLines = new PrintLine[lines.length];

            int lineIndex = 0;
            for (String line : lines) {
                parsedLines[lineIndex] = new PrintLine(parser, line);
                lineIndex++;
            }

            int i = 0;
            while (i < parsedLines.length) {
                PrintColumn[] segments = parsedLines[i].segments;

                // Flattening the columns into one list lets a run of text elements span column
                // boundaries.
                ArrayList<ReceiptElement> elements = new ArrayList<>();
                for (PrintColumn segment : segments) {
                    Collections.addAll(elements, (ReceiptElement[])segment.elements);
                }

                String lineText = "";
                ReceiptElement element = null;
                ReceiptElement merged = null;
                boolean boldFound = false;
                boolean underlineFound = false;

                // Each run of text elements is merged into one; bold and underline carry forward once
                // seen.
                Iterator<ReceiptElement> iterator = elements.iterator();
                while (iterator.hasNext()) {
                    element = iterator.next();

                    if (!(element instanceof TextElement)) {
                        // The text merged before the element is printed ahead of it, and the text
                        // after it starts a new run.
                        if (merged != null) {
                            merged.setText(lineText);
                            merged.print(connTarget);
                        }
                        element.print(connTarget);
                        merged = null;
                        lineText = "";
                        // Bold and underline carried through a run do not pass beyond a non-text
                        // element.
                        boldFound = false;
                        underlineFound = false;
                        continue;
                    }
                    merged = element;
                    // Texts are concatenated, so elements "Total", " " and "9.50" print once as
                    // "Total 9.50" with the last element's settings.
                    lineText = lineText + element.getText();

                    byte[] bold = element.getBold();
                    // The comparison is by reference, so only the Connection.BOLD_ON array itself
                    // counts as bold; once seen, every later element in the run is set bold,
                    // including the one that prints.
                    if ((bold == Connection.BOLD_ON) || boldFound) {
                        element.setBold(Connection.BOLD_ON);
                        boldFound = true;
                    }
                    byte[] underline = element.getUnderline();
                    // Underline follows the same rule, matching only the Connection.UNDERLINE_ON
                    // array by reference.
                    if ((underline == Connection.UNDERLINE_ON) || underlineFound) {
                        element.setUnderline(Connection.UNDERLINE_ON);
                        underlineFound = true;
                    }
                }

                // The last text element of the line's final run prints the merged text. A line with
                // no elements prints nothing and gets no feed.
                if (merged != null) {
                    merged.setText(lineText);
                    merged.print(connTarget);
                }

                i++;
            }
        }
    }

    public final void printTextFeed(String str) {
        Object target = this.target;
        EscPosCommands escTarget = (EscPosCommands)target;
        // Returns without output when no EscPosCommands target was kept or lineWidth is 0; past
        // this point str must not be null.
        if (escTarget == null || lineWidth == 0) return;

        String cleaned = str;
        if (!str.isEmpty()) {
            byte[] cutBytes = EscPosCommands.CUT;
            // Gives "1b69", the same replacement printText uses for "</cut>".
            String codeHex = toHex(cutBytes);
            cleaned = cleaned.replace("</cut>", codeHex);
        }

        MarkupParser parser = new MarkupParser(this);
        parser.text = cleaned;
        PrintLine[] lines = parser.parse();
        int index = 0;

        int length = lines.length;
        while (index < length) {
            PrintLine line = lines[index];
            PrintColumn[] lineSegments = line.segments;

            for (PrintColumn segment : lineSegments) {
                MarkupElement[] elements = (MarkupElement[])segment.elements;

                for (MarkupElement element : elements) {
                    element.apply(escTarget);
                }
            }

            // Writes the line feed straight to the channel when it is ready, without the flush
            // that feedLine performs.
            PrintChannel out = escTarget.printer;
            if (out.isReady()) {
                byte[] bytes = new byte[1];
                bytes[0] = '\n';
                out.write(bytes);
            }

            index++;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, masked to 0-255 first so negative bytes are not
     * sign-extended: {27, -1} gives "1bff", and an empty array gives an empty string.
     */
    public static String toHex(byte[] arr) {
        StringBuilder sb = new StringBuilder();
        for (byte b : arr) {
            int value = b & 0xFF;
            String hex = Integer.toHexString(value);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Returns the constructor's lineWidth, the divisor of the dot width in lineCount; 0 disables
     * every print method.
     */
    public final int getLineWidth() {
        return lineWidth;
    }
}
