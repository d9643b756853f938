package state;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    @Test
    public void emptyStateRoundTripsThroughCreator() {
        // A state with no parent is given EMPTY_STATE, kept as null and read back as EMPTY_STATE.
        SavedState state = new SavedState(SavedState.EMPTY_STATE) { };
        assertNull(state.superState);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertSame(SavedState.EMPTY_STATE, SavedState.CREATOR.createFromParcel(parcel));
        parcel.setDataPosition(0);
        assertSame(SavedState.EMPTY_STATE, new SavedState(parcel, null) { }.superState);
        parcel.recycle();

        assertThrows(IllegalArgumentException.class, () -> new SavedState(null) { });
    }
}
