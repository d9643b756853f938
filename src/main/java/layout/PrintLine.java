package layout;

/**
 * One parsed line of receipt markup.
 */
public final class PrintLine {

    /** The line's columns; each holds the parser's element array. */
    public PrintColumn[] segments;

    public PrintLine(ColumnParser parser, String line) {
        this.segments = parser.columns(line);
    }
}
