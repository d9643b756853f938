/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package html;

import lexing.PageLexer;
import parsing.ErrorLog;
import parsing.HtmlParseException;

import java.net.HttpURLConnection;

import org.htmlparser.Parser;
import org.htmlparser.util.DefaultParserFeedback;
import org.htmlparser.util.ParserException;

/** Hands on to org.htmlparser.Parser reading the page behind a connection. */
public class PageParser {
    public final Parser parser;
    public final PageLexer lexer;
    public final ErrorLog errorLog;

    public PageParser(HttpURLConnection connection) throws HtmlParseException {
        this.errorLog = new ErrorLog(DefaultParserFeedback.NORMAL);
        try {
            this.parser = new Parser(connection, errorLog);
        } catch (ParserException e) {
            throw HtmlParseException.of(e);
        }
        this.lexer = new PageLexer(parser.getLexer());
    }
}
