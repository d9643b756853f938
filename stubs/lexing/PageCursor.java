/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package lexing;

import org.htmlparser.lexer.Cursor;

/** Hands on to org.htmlparser.lexer.Cursor; position is its position. */
public class PageCursor {
    public final Cursor cursor;
    public int position;

    public PageCursor(PageSource page, int position) {
        this(new Cursor(page.page, position));
    }

    PageCursor(Cursor cursor) {
        this.cursor = cursor;
        this.position = cursor.getPosition();
    }

    /** Moves the wrapped cursor to position (a field a caller may have set). */
    void push() {
        cursor.setPosition(position);
    }

    /** Takes the wrapped cursor's position after org.htmlparser moved it. */
    void pull() {
        position = cursor.getPosition();
    }
}
