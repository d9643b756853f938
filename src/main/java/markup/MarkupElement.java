package markup;

import channel.PrintChannel;

import layout.ColumnParser;

import printer.EscPosCommands;

/**
 * A piece of a parsed receipt line for an EscPosCommands target: a text run, or bytes sent as
 * they are (image, barcode, cut).
 */
public final class MarkupElement {
    public final String text;
    public final boolean bold;
    public final boolean underline;
    public final boolean lineStart;
    public final byte[] bytes;

    /** lineStart: the line's first text run, which sets the code page first. */
    public MarkupElement(String text, boolean bold, boolean underline, boolean lineStart) {
        this.text = text;
        this.bold = bold;
        this.underline = underline;
        this.lineStart = lineStart;
        this.bytes = null;
    }

    public MarkupElement(byte[] bytes) {
        this.text = null;
        this.bold = false;
        this.underline = false;
        this.lineStart = false;
        this.bytes = bytes;
    }

    /** Writes the element when the channel is ready: text as codePage + bold/underline + text + offs. */
    public final void apply(EscPosCommands printer) {
        PrintChannel out = printer.printer;
        byte[] data = bytes != null ? bytes : ColumnParser.styled(text, bold, underline,
                lineStart ? printer.codePage : new byte[0], printer.codePage,
                EscPosCommands.BOLD_ON, EscPosCommands.BOLD_OFF, EscPosCommands.UNDERLINE_ON, EscPosCommands.UNDERLINE_OFF);
        if (data.length > 0 && out.isReady()) out.write(data);
    }
}
