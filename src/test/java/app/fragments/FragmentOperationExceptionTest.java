/*
 * Checks the three messages FragmentOperationException builds: reuse with a previous ID, a
 * container that is not a FragmentContainerView (last argument 1) and a <fragment> tag (last
 * argument 0). It also checks that a null ID or a null container throws NullPointerException.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentOperationExceptionTest {
    @Test
    public void messagesNameFragmentAndCause() {
        // A fixed toString lets the expected messages be written literally.
        Fragment fragment = new Fragment() {
            @Override
            public String toString() {
                return "OrdersFragment{1}";
            }
        };
        // The container's own toString is part of two of the messages, so the expected text joins
        // it in.
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals("Attempting to reuse fragment OrdersFragment{1} with previous ID 7",
                new FragmentOperationException(fragment, "7").getMessage());
        assertEquals("Attempting to add fragment OrdersFragment{1} to container " + container + " which is not a FragmentContainerView",
                new FragmentOperationException(fragment, container, 1).getMessage());
        assertEquals("Attempting to use <fragment> tag to add fragment OrdersFragment{1} to container " + container,
                new FragmentOperationException(fragment, container, 0).getMessage());
        // The cast picks the String constructor over the container one.
        assertThrows(NullPointerException.class, () -> new FragmentOperationException(fragment, (String) null));
        assertThrows(NullPointerException.class, () -> new FragmentOperationException(fragment, null, 1));
    }
}
