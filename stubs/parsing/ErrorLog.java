/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package parsing;

import org.htmlparser.util.DefaultParserFeedback;
import org.htmlparser.util.ParserException;

/**
 * Hands on to org.htmlparser.util.DefaultParserFeedback: level is its mode (0 quiet, 1 normal,
 * 2 debug); a change to level is applied before the next message.
 */
public class ErrorLog extends DefaultParserFeedback {
    public int level;

    public ErrorLog(int level) {
        super(level);
        this.level = level;
    }

    @Override
    public void info(String message) {
        mMode = level;
        super.info(message);
    }

    @Override
    public void warning(String message) {
        mMode = level;
        super.warning(message);
    }

    @Override
    public void error(String message, ParserException e) {
        mMode = level;
        super.error(message, e);
    }
}
