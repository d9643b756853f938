package view;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import br.com.torvelio.ixmefen.R;

/**
 * Reads attribute values that need more than one TypedArray call.
 */
public final class AttributeReader {
    private AttributeReader() {
    }

    /**
     * The view id at index: a resource reference, a plain integer, or an id name given as text (in
     * the app's package unless it names one). An absent value or an unknown name gives defaultId.
     */
    public static int lookupResourceId(TypedArray typedArray, int index, int defaultId) {
        TypedValue value = typedArray.peekValue(index);
        if (value == null) {
            return defaultId;
        }
        // A reference to an id resolves to the id's own value, a boolean, but keeps the id.
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        if (value.type != TypedValue.TYPE_STRING) {
            return defaultId;
        }
        String name = typedArray.getString(index);
        if (name == null) {
            return defaultId;
        }
        // "name", "@id/name", "@+id/name" or "@package:id/name".
        name = name.trim();
        if (name.startsWith("@")) {
            name = name.substring(name.startsWith("@+") ? 2 : 1);
        }
        String packageName = R.class.getName().substring(0, R.class.getName().lastIndexOf('.'));
        int colon = name.indexOf(':');
        if (colon >= 0) {
            packageName = name.substring(0, colon);
            name = name.substring(colon + 1);
        }
        if (name.startsWith("id/")) {
            name = name.substring(3);
        }
        Resources resources = typedArray.getResources();
        int id = resources.getIdentifier(name, "id", packageName);
        return id != 0 ? id : defaultId;
    }
}
