/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package parsing;

import org.htmlparser.util.ParserException;

/** Hands on to org.htmlparser.util.ParserException (chained cause kept). */
public class HtmlParseException extends ParserException {
    public HtmlParseException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Wraps an exception thrown by org.htmlparser, or returns it if it already is one of these. */
    public static HtmlParseException of(ParserException e) {
        if (e instanceof HtmlParseException) {
            return (HtmlParseException) e;
        }
        return new HtmlParseException(e.getMessage(), e);
    }

    /** Prints the chain of causes (ChainedException.printStackTrace). */
    public void printTrace() {
        printStackTrace();
    }
}
