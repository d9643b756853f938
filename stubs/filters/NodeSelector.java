/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package filters;

import org.htmlparser.NodeFilter;
import org.htmlparser.Text;
import org.htmlparser.filters.NodeClassFilter;

/** Selects text nodes: hands on to org.htmlparser.filters.NodeClassFilter(Text.class). */
public class NodeSelector {
    public final NodeFilter filter = new NodeClassFilter(Text.class);
}
