/*
 * Stand-in for androidx.fragment.app.Fragment from AndroidX's fragment library (not served by any
 * registry): the type alone, which the app's fragment violations hold and name.
 */
package androidx.fragment.app;

public class Fragment {
}
