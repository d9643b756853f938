package layout;

/**
 * One column of a parsed receipt line: its elements (LineElement[], MarkupElement[] or
 * ReceiptElement[], as the parser makes them).
 */
public final class PrintColumn {
    public final Object[] elements;

    public PrintColumn(Object[] elements) {
        this.elements = elements;
    }
}
