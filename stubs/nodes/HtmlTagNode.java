/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package nodes;

import html.PageTag;
import scanners.NodeScanner;

import org.htmlparser.Tag;

/** Hands on to org.htmlparser.Tag (a org.htmlparser.nodes.TagNode); scanner is its own scanner. */
public class HtmlTagNode extends PageTag {
    public NodeScanner scanner;

    public HtmlTagNode(Tag tag) {
        super(tag);
        this.scanner = tag.getThisScanner() == null ? null : new NodeScanner(tag.getThisScanner());
    }

    public boolean isEndTag() {
        return tag.isEndTag();
    }
}
