package androidx.appcompat.widget;

import android.os.Parcel;
import android.os.Parcelable;

import state.SavedState;

/**
 * Parcelable creators. Kind 2: SavedState's, which reads back only the empty state.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<SavedState> {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final SavedState createFromParcel(Parcel source, ClassLoader loader) {
        switch (kind) {
            case 2: {
                // A bare SavedState is only ever the empty one, written with a null parent state.
                Parcelable superState = source.readParcelable(loader);
                if (superState != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return SavedState.EMPTY_STATE;
            }
            default:
                throw new IllegalStateException("Unknown creator kind " + kind);
        }
    }

    @Override
    public final SavedState createFromParcel(Parcel source) {
        return createFromParcel(source, null);
    }

    @Override
    public final SavedState[] newArray(int size) {
        return new SavedState[size];
    }
}
