/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package html;

import org.htmlparser.Tag;

/** Hands on to org.htmlparser.Tag. */
public abstract class PageTag extends PageNode {
    public final Tag tag;

    protected PageTag(Tag tag) {
        super(tag);
        this.tag = tag;
    }
}
