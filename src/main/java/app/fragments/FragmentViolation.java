package app.fragments;

import androidx.fragment.app.Fragment;

/**
 * A wrong use of a fragment, holding the fragment it concerns.
 */
public class FragmentViolation extends RuntimeException {
    public final Fragment fragment;

    public FragmentViolation(Fragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
