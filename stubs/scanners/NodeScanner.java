/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package scanners;

import html.PageNode;
import lexing.PageLexer;
import nodes.HtmlTagNode;
import parsing.HtmlParseException;
import parsing.NodeBuffer;

import org.htmlparser.scanners.Scanner;
import org.htmlparser.util.ParserException;

/** Hands on to org.htmlparser.scanners.Scanner. */
public class NodeScanner {
    public final Scanner scanner;

    public NodeScanner(Scanner scanner) {
        this.scanner = scanner;
    }

    /** Completes the tag (reads its children up to its end tag) from the lexer. */
    public PageNode scan(HtmlTagNode tag, PageLexer lexer, NodeBuffer stack) throws HtmlParseException {
        try {
            return PageNode.wrap(scanner.scan(tag.tag, lexer.lexer, stack.list));
        } catch (ParserException e) {
            throw HtmlParseException.of(e);
        } finally {
            lexer.sync();
            stack.sync();
        }
    }
}
