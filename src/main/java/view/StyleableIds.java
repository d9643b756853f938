package view;

import br.com.torvelio.ixmefen.R;

/**
 * Attribute arrays for obtainStyledAttributes; an attribute's index in its array is the index
 * TypedArray.getIndex returns.
 */
public final class StyleableIds {
    /**
     * AttributeParser's attributes, indexes 0-5 (res/values/library.xml): 0 a view id, 1 an
     * integer, 2 and 3 floats, 4 an integer, 5 an easing.
     */
    public static final int[] attributeParser = R.styleable.AttributeParser;

    private StyleableIds() {
    }
}
