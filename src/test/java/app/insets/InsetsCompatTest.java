/*
 * Checks that InsetsCompat wraps platform WindowInsets, combining and looking up types as the
 * platform does, and picks up the root insets of an attached view. It also checks that
 * ImeController shows the keyboard through a WindowInsetsController when it has one, and through
 * the input method manager when given a bare view.
 */
package app.insets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.graphics.Insets;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsetsCompatTest {
    /**
     * Status bars take only a top inset and navigation bars only a bottom one, so each type's
     * share can be told apart.
     */
    private static WindowInsets bars(int top, int bottom) {
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, top, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, bottom))
                .build();
    }

    @Test
    public void wrapsWindowInsets() {
        WindowInsets platform = bars(24, 48);
        // A null view means there are no root insets to add.
        InsetsCompat compat = InsetsCompat.fromWindowInsets(null, platform);

        assertEquals(Insets.of(0, 24, 0, 0), compat.getInsets(WindowInsets.Type.statusBars()));
        // System bars combine both: top 24 from the status bar and bottom 48 from the navigation
        // bar.
        assertEquals(Insets.of(0, 24, 0, 48), compat.getInsets(WindowInsets.Type.systemBars()));
        // The IME type was never set, so it reads as no insets.
        assertEquals(Insets.NONE, compat.getInsets(WindowInsets.Type.ime()));

        // An attached view also brings its window's root insets.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        InsetsCompat attached = InsetsCompat.fromWindowInsets(view, platform);
        // The attached wrap must still equal the detached one although it carries root insets.
        assertEquals(compat, attached);
        assertNotNull(attached.impl.rootWindowInsets);
        assertEquals(new InsetsCompat(view.getRootWindowInsets()), attached.impl.rootWindowInsets);
    }

    @Test
    public void showIme_asksControllerElseShowsKeyboardForView() {
        List<Object> shown = new ArrayList<>();
        // A proxy stands in for the controller and records the argument of each show call; every
        // method returns null.
        WindowInsetsController controller = (WindowInsetsController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WindowInsetsController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("show")) {
                        shown.add(args[0]);
                    }
                    return null;
                });
        new ImeController(controller).showIme();
        // Exactly one show call is expected, for the IME type.
        assertEquals(List.of(WindowInsets.Type.ime()), shown);

        // A view outside any window has no controller: the input method manager shows it.
        Context context = RuntimeEnvironment.getApplication();
        new ImeController(new EditText(context)).showIme();
        // Robolectric's shadow of the input method manager records whether the soft input was
        // shown.
        assertTrue(shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
