package receipt;

import layout.ColumnParser;

import printer.Connection;

/**
 * A text run. It prints as one line: codePage + its bold and underline commands + text + LF,
 * then BOLD_OFF / UNDERLINE_OFF when they were on.
 */
public class TextElement extends ReceiptElement {

    public TextElement(String text, byte[] bold, byte[] underline) {
        super(null);
        setText(text);
        setBold(bold);
        setUnderline(underline);
    }

    @Override
    public void print(Connection printer) {
        byte[] none = new byte[0];
        byte[] bold = getBold();
        byte[] underline = getUnderline();
        send(printer, ColumnParser.concat(printer.codePage, bold, underline,
                ColumnParser.encode(getText(), printer.codePage), new byte[] { '\n' },
                bold == Connection.BOLD_ON ? Connection.BOLD_OFF : none,
                underline == Connection.UNDERLINE_ON ? Connection.UNDERLINE_OFF : none));
    }
}
