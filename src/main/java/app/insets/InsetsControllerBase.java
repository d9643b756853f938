package app.insets;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the keyboard for a view through the input method manager, as before
 * WindowInsetsController.
 */
public class InsetsControllerBase {
    public final View targetView;

    public InsetsControllerBase(View view) {
        this.targetView = view;
    }

    public void showIme() {
        View view = targetView;
        if (view == null) {
            return;
        }
        // The keyboard serves the focused view, so a view that takes text is focused first.
        if (view.onCheckIsTextEditor()) {
            view.requestFocus();
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }
}
