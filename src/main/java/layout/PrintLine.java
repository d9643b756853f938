package layout;

/**
 * One parsed line of receipt markup.
 */
public final class PrintLine {

    /** A b0_2[] of the line's columns; each column's c_3 holds the parser's element array. */
    public Object segments;

    public PrintLine(ColumnParser parser, String line) {
        this.segments = parser.columns(line);
    }
}
