/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package markup;

import html.PageNode;

import org.htmlparser.Text;

/** Hands on to org.htmlparser.Text. */
public class TextNode extends PageNode {
    public TextNode(Text node) {
        super(node);
    }

    public String getText() {
        return node.getText();
    }
}
