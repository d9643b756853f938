/*
 * Shows the soft keyboard through a WindowInsetsController, either the one given to the
 * constructor or the one looked up from the view at call time. When neither is available, it falls
 * back to the base class's showIme.
 */
package app.insets;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

public final class ImeController extends InsetsControllerBase {
    public WindowInsetsController controller;
    public View view;

    public ImeController(WindowInsetsController controller) {
        super(null);
        this.controller = controller;
    }

    public ImeController(View view) {
        super(view);
        this.view = view;
    }

    @Override
    public final void showIme() {
        if (this.view != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The result is ignored; only the call itself is made.
            InputMethodManager imm = (InputMethodManager)this.view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.isActive();
        }

        // With the controller constructor the view stays null, so only the given controller is
        // used. With the view constructor the controller stays null, so the lookup below runs on
        // every call.
        WindowInsetsController wic = this.controller;
        if (wic == null) {
            wic = this.view != null ? this.view.getWindowInsetsController() : null;
        }

        if (wic != null) {
            wic.show(WindowInsets.Type.ime());
        } else {
            super.showIme();
        }
    }

}
