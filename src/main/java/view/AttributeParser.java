/*
 * Reads a view's styled XML attributes into public fields, translating each attribute index
 * through attrMap into a case code. The fields start at -1 or NaN, and each getter is given the
 * current value as its default, so an attribute absent from the XML leaves its marker in place for
 * callers to test.
 */
package view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import util.AppUtils;

public final class AttributeParser {
    public int anchorId = -1;
    public int trackMode = -1;
    public float stagger = Float.NaN;
    public float pathRotate = Float.NaN;

    /**
     * Maps a styleable index to a case code: index 2 sets pathRotate, 4 trackMode, 0 anchorId and
     * 3 stagger. An index not in the map yields 0, which matches no case and is ignored.
     */
    public static final SparseIntArray attrMap = new SparseIntArray();

    static {
        attrMap.append(2, 1);
        attrMap.append(4, 2);
        attrMap.append(5, 3);
        attrMap.append(1, 4);
        attrMap.append(0, 5);
        attrMap.append(3, 6);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.attributeParser);
        int n = typedArray.getIndexCount();

        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attrMap.get(attr)) {
                case 1:
                    pathRotate = typedArray.getFloat(attr, pathRotate);
                    break;
                case 2:
                    trackMode = typedArray.getInt(attr, trackMode);
                    break;
                case 3:
                    if (typedArray.peekValue(attr).type == TypedValue.TYPE_STRING) {
                        typedArray.getString(attr);
                    } else {
                        String easing = AppUtils.enumNames[typedArray.getInteger(attr, 0)];
                    }
                    break;
                case 4:
                    typedArray.getInt(attr, 0);
                    break;
                case 5:
                    anchorId = AttributeReader.lookupResourceId(typedArray, attr, anchorId);
                    break;
                case 6:
                    stagger = typedArray.getFloat(attr, stagger);
                    break;
            }
        }
        // The TypedArray is recycled after the loop and must not be read afterwards.
        typedArray.recycle();
    }
}
