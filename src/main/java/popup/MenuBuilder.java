package popup;

import java.util.ArrayList;

/**
 * The items of a menu, by title, in the order they were added.
 */
public final class MenuBuilder {
    public final ArrayList<CharSequence> items = new ArrayList<>();

    public final void add(CharSequence title) {
        items.add(title);
    }
}
