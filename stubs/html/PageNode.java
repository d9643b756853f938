/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package html;

import filters.NodeSelector;
import markup.TextNode;
import nodes.HtmlTagNode;
import parsing.NodeBuffer;

import org.htmlparser.Node;
import org.htmlparser.Tag;
import org.htmlparser.Text;

/** Hands on to org.htmlparser.Node. */
public class PageNode {
    public final Node node;

    public PageNode(Node node) {
        this.node = node;
    }

    /** The wrapper matching the node's kind (tag, text, other); null for null. */
    public static PageNode wrap(Node node) {
        if (node == null) {
            return null;
        }
        if (node instanceof Tag) {
            return new HtmlTagNode((Tag) node);
        }
        if (node instanceof Text) {
            return new TextNode((Text) node);
        }
        return new PageNode(node);
    }

    /** Adds this node and its descendants that the selector accepts to the buffer. */
    public void collect(NodeBuffer buffer, NodeSelector selector) {
        node.collectInto(buffer.list, selector.filter);
        buffer.sync();
    }
}
