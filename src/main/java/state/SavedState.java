/*
 * Base Parcelable for saved view state that carries the parent's state. EMPTY_STATE takes the
 * place of an absent parent state. Reading a null from a parcel gives EMPTY_STATE, and passing
 * EMPTY_STATE to the constructor stores null.
 */
package state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.widget.SavedStateCreator;

public abstract class SavedState implements Parcelable {

    public static final EmptyState EMPTY_STATE = new EmptyState();

    public final Parcelable superState;

    public SavedState() {
        this.superState = null;
    }

    public SavedState(Parcelable superState) {
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = superState != EMPTY_STATE ? superState : null;
    }

    public SavedState(Parcel source, ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        this.superState = superState != null ? superState : EMPTY_STATE;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes superState first, which the parcel constructor reads back first; a null value is
        // written as such.
        out.writeParcelable(superState, flags);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator(2);
}
