/*
 * Builds the message for a fragment misuse exception, either for reusing a fragment that has a
 * previous ID or for adding it to an unsuitable container, and passes it with the fragment to the
 * superclass.
 */
package app.fragments;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import util.AppUtils;

public final class FragmentOperationException extends FragmentViolation {
    public FragmentOperationException(Fragment fragment, String previousFragmentId) {
        super(fragment, reuseMessage(fragment, previousFragmentId));
    }

    public FragmentOperationException(Fragment fragment, ViewGroup container, int messageType) {
        super(fragment, containerMessage(fragment, container, messageType));
    }

    private static String reuseMessage(Fragment fragment, String previousFragmentId) {
        // A null previous ID fails this check before the superclass receives any message.
        AppUtils.checkParameterNotNull("previousFragmentId", previousFragmentId);
        return "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId;
    }

    private static String containerMessage(Fragment fragment, ViewGroup container, int messageType) {
        // Type 1 requires a non-null container and reports that it is not a FragmentContainerView;
        // any other value reports use of the fragment tag.
        switch (messageType) {
            case 1: {
                AppUtils.checkParameterNotNull("container", container);
                return "Attempting to add fragment " + fragment + " to container " + container + " which is not a FragmentContainerView";
            }
            default: {
                return "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + container;
            }
        }
    }
}
