/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package lexing;

import html.PageNode;
import parsing.HtmlParseException;

import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;

/** Hands on to org.htmlparser.lexer.Lexer; page and cursor wrap its page and cursor. */
public class PageLexer {
    public final Lexer lexer;
    public PageSource page;
    public PageCursor cursor;

    public PageLexer(Lexer lexer) {
        this.lexer = lexer;
        this.page = new PageSource(lexer.getPage());
        this.cursor = new PageCursor(lexer.getCursor());
    }

    /** The next node of the page (tag, text or remark), null at its end. */
    public PageNode nextNode() throws HtmlParseException {
        cursor.push();
        try {
            return PageNode.wrap(lexer.nextNode());
        } catch (ParserException e) {
            throw HtmlParseException.of(e);
        } finally {
            sync();
        }
    }

    /** Takes the wrapped lexer's page and position after org.htmlparser moved them. */
    public void sync() {
        if (page.page != lexer.getPage()) {
            page = new PageSource(lexer.getPage());
        }
        if (cursor.cursor != lexer.getCursor()) {
            cursor = new PageCursor(lexer.getCursor());
        }
        cursor.pull();
    }
}
