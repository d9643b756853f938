/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package lexing;

import parsing.HtmlParseException;

import org.htmlparser.lexer.Page;
import org.htmlparser.util.ParserException;

/** Hands on to org.htmlparser.lexer.Page; url is its URL. */
public class PageSource {
    public final Page page;
    public String url;

    public PageSource(Page page) {
        this.page = page;
        this.url = page.getUrl();
    }

    /** The character at the cursor, which then moves past it; '\uffff' (Page.EOF) at the end. */
    public char getCharacter(PageCursor cursor) throws HtmlParseException {
        cursor.push();
        try {
            return page.getCharacter(cursor.cursor);
        } catch (ParserException e) {
            throw HtmlParseException.of(e);
        } finally {
            cursor.pull();
        }
    }
}
