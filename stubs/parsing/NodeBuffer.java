/*
 * Stand-in for the renamed HTML parser library that BackendRequestTask.extractWebUrl walks.
 * That library is not served here; this thin wrapper hands on to org.htmlparser 2.1
 * (org.htmlparser:htmlparser, a dependency) and keeps its public fields in step with the
 * wrapped org.htmlparser object. Only the members the app calls are here.
 */
package parsing;

import html.PageNode;

import org.htmlparser.util.NodeList;

/** Hands on to org.htmlparser.util.NodeList: size and items (wrapped nodes) mirror the list. */
public class NodeBuffer {
    public final NodeList list;
    public int size;
    public Object[] items = new Object[0];

    public NodeBuffer() {
        this.list = new NodeList();
    }

    /** Refreshes size and items from the wrapped list after org.htmlparser changed it. */
    public void sync() {
        if (items.length != list.size() || size != list.size()) {
            Object[] fresh = new Object[list.size()];
            for (int i = 0; i < fresh.length; i++) {
                PageNode known = i < items.length ? (PageNode) items[i] : null;
                fresh[i] = known != null && known.node == list.elementAt(i) ? known : PageNode.wrap(list.elementAt(i));
            }
            items = fresh;
        } else {
            for (int i = 0; i < items.length; i++) {
                if (((PageNode) items[i]).node != list.elementAt(i)) {
                    items[i] = PageNode.wrap(list.elementAt(i));
                }
            }
        }
        size = list.size();
    }
}
