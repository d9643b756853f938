/*
 * Robolectric test of MenuPopupHelper on a button anchor with a two-item menu. It shows the menu
 * at a point, checks the popup type, its items, its window token and its epicentre, then dismisses
 * it from the popup and later from the helper, counting calls to the dismiss listener.
 */
package popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPopupHelperTest {
    @Test
    public void showAt_showsItemsAnchoredToView_andDismissTellsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        MenuBuilder menu = new MenuBuilder();
        menu.add("Print");
        menu.add("Setup");
        MenuPopupHelper helper = new MenuPopupHelper(activity, menu, anchor, false);
        AtomicInteger dismissed = new AtomicInteger();
        // Counts listener calls, one per dismissal.
        helper.dismissListener = dismissed::incrementAndGet;

        helper.showAt(30, 40, true, false);

        assertTrue(helper.isShowing());
        // A phone's screen, under 720dp, gets the plain list.
        assertEquals(StandardMenuPopup.class, helper.popup.getClass());
        StandardMenuPopup popup = (StandardMenuPopup) helper.popup;
        ListAdapter items = popup.listView.getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Print", items.getItem(0));
        assertEquals("Setup", items.getItem(1));
        // Dropped down from the anchor's window, 48dp (48px at mdpi) of epicenter round the point.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.listView.getRootView().getLayoutParams();
        assertSame(anchor.getApplicationWindowToken(), params.token);
        // A 48px square centred on (30, 40): 30 - 24 = 6, 40 - 24 = 16, 30 + 24 = 54, 40 + 24 =
        // 64.
        assertEquals(new Rect(6, 16, 54, 64), popup.window.getEpicenterBounds());

        popup.dismiss();

        assertEquals(1, dismissed.get());
        // The helper drops its popup on dismissal, so the next showAt builds a new one.
        assertNull(helper.popup);
        assertFalse(helper.isShowing());

        // Shown again to check that helper.dismiss closes the new popup and calls the listener a
        // second time.
        helper.showAt(30, 40, true, false);
        StandardMenuPopup again = (StandardMenuPopup) helper.popup;
        helper.dismiss();
        assertFalse(again.isShowing());
        assertEquals(2, dismissed.get());
    }
}
