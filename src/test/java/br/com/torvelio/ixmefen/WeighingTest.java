/*
 * Robolectric tests of the weighing flow. start() runs a backend on a free port with its default
 * data changed by the given lambda, passes its URL to host.loggedIn, sets the scale's weight
 * through the scale.weight property, attaches the scale and launches MainActivity. Each test then
 * pumps until the orders in AppSettings, the WebView page, the service's pending receipt or the
 * latest toast show the expected result. scan() types a barcode as key events into MainActivity.
 * tearDown stops the host and the backend and clears scale.weight, so a later test's scale does
 * not keep this test's weight.
 */
package br.com.torvelio.ixmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.printer.AppSettings;
import app.printer.Order;
import backend.BackendServer;
import br.com.torvelio.ixmefen.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WeighingTest {
    private final AndroidHost host = new AndroidHost();
    /**
     * Set in start() after the launch; order() reads its orders list.
     */
    private AppSettings settings;
    /**
     * Kept so a test can restart the server on the same port.
     */
    private BackendServer backend;

    @After
    public void tearDown() {
        host.stop();
        BackendServer.stop();
        System.clearProperty("scale.weight");
    }

    /**
     * A set-up kiosk with the given backend data and the plate's weight on the scale.
     */
    private MainActivity start(AndroidHost.DataChange data, String grams) throws Exception {
        // Port 0 picks a free port; backendData applies the lambda to the default data before the
        // server starts.
        backend = BackendServer.start(0, AndroidHost.backendData(data));
        host.loggedIn(backend.baseUrl);
        // Five-digit grams: "00350" is the 0.350 kg the page and receipt show.
        System.setProperty("scale.weight", grams);
        Devices.attachScale(host.app);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        settings = AppSettings.getInstance(host.app);
        return main;
    }

    /**
     * Linear search of the loaded orders by id; returns null when no order has that id.
     */
    private Order order(int id) {
        for (Order order : settings.orders) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    /**
     * Each character is sent as a key down and a key up, with Enter last; KEYCODE_0 + (c - '0')
     * maps only digits, e.g. '7' gives KEYCODE_7 because the digit keycodes are consecutive.
     */
    private void scan(MainActivity main, String code) {
        for (char c : (code + "\n").toCharArray()) {
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test
    public void aWeighingBooksTheFirstFreeOrderPrintsItAndTheServerAddsIt() throws Exception {
        start(data -> { }, "00350");
        // 0.350 kg x 59.90 = 20.965 on order 101; the server's reply books it to the cent.
        boolean booked = host.pumpUntil(20000, () -> settings.orders != null && order(101) != null
                && Math.abs(order(101).total - 20.97) < 1e-9 && order(101).selected == 1);
        // The failure message shows the orders' state and the page, since the wait above can end
        // on any of its conditions.
        assertTrue(settings.orders == null ? "no orders" : order(101).total + " " + order(101).selected + " " + host.page(), booked);
        assertTrue(host.page().contains("Comanda: Comanda 101"));
        assertTrue(host.page().contains("Buffet por quilo"));
        assertTrue(host.page().contains("0.350"));
        // The receipt is prepared after the booking, so the test waits for it separately.
        assertTrue(host.pumpUntil(10000, () -> host.service.get().pendingPrintData != null));
        String receipt = host.service.get().pendingPrintData;
        assertTrue(receipt, receipt.contains("[L]Buffet por quilo[R]0.350[R]R$ 59.90"));
        assertTrue(receipt, receipt.contains("Total: R$ 20.97"));
        assertTrue(receipt, receipt.contains("<barcode type='ean13' text='none'>7890000001014</barcode>"));
        // Order 102 keeps 0: the plate went only to the first free order.
        assertEquals(0.0, order(102).total, 0.0);
    }

    @Test
    public void anAddOrderReplyOfMinus3FetchesTheOrdersAgainAndShowsTheDefaultScreen() throws Exception {
        start(data -> { }, "00000");
        assertTrue(host.pumpUntil(20000, () -> settings.products != null));
        // Order 101 is closed on the server meanwhile: booking the plate on it gets -3.
        BackendServer.start(backend.port, AndroidHost.backendData(data -> data.optJSONArray("orders").remove(0)));
        // The plate is weighed only now, after products loaded and the new server is up, so the
        // booking meets the order list without 101.
        System.setProperty("scale.weight", "00350");
        // From order 101's request screen back to the default one; the orders fetched again lack 101.
        assertTrue(host.page(), host.pumpUntil(20000, () -> order(101) == null && host.page().contains("Coloque o prato")));
    }

    @Test
    public void aScannedOrderBarcodeBooksThePendingWeighing() throws Exception {
        // mode 1 in configs makes the weighing wait for an order barcode, with "Leia a comanda" on
        // the page.
        MainActivity main = start(data -> data.optJSONObject("configs").put("mode", 1), "00500");
        assertTrue(host.pumpUntil(20000, () -> main.pendingProduct != null && host.page().contains("Leia a comanda")));
        // 0.500 kg x 59.90 = 29.95.
        assertTrue(host.page().contains("0.500 kg x R$ 59.90 = R$ 29.95"));
        // Digits 8 to 12 of the EAN-13 name order 102.
        scan(main, "2000000001020");
        // Checked without pumping: the scan clears the pending product at once.
        assertNull(main.pendingProduct);
        assertTrue(host.page().contains("Comanda: Comanda 102"));
        assertTrue(host.pumpUntil(10000, () -> Math.abs(order(102).total - 29.95) < 1e-9));
        // Order 101, the first order, stays at 0: the scanned code chose 102.
        assertEquals(0.0, order(101).total, 0.0);
    }

    @Test
    public void aTwelveDigitScanWithoutCode39IsNotCompatible() throws Exception {
        MainActivity main = start(data -> data.optJSONObject("configs").put("mode", 1), "00500");
        assertTrue(host.pumpUntil(20000, () -> main.pendingProduct != null));
        // Twelve digits, one short of an EAN-13: the scan is refused, the pending plate dropped
        // and the default screen comes back.
        scan(main, "200000000102");
        assertEquals(main.getString(R.string.stNotCompatibleBarcode), ShadowToast.getTextOfLatestToast());
        assertNull(main.pendingProduct);
        assertTrue(host.pumpUntil(8000, () -> host.page().contains("Coloque o prato")));
    }

    @Test
    public void withCode39AnyOtherLengthIsTheOrderCode() throws Exception {
        // orderCode39 1 together with mode 1 makes a scan of another length name the order
        // directly.
        MainActivity main = start(data -> {
            data.optJSONObject("configs").put("mode", 1).put("orderCode39", 1);
        }, "00500");
        assertTrue(host.pumpUntil(20000, () -> main.pendingProduct != null));
        // Three digits, "103", book the plate on order 103: 0.500 x 59.90 = 29.95.
        scan(main, "103");
        assertTrue(host.pumpUntil(10000, () -> Math.abs(order(103).total - 29.95) < 1e-9));
    }

    @Test
    public void aboveTheMaxValueTheOverrideProductIsChargedItsFlatPrice() throws Exception {
        // 1.500 kg x 59.90 = 89.85 is above maxValue 80: the override is sold by unit at 79.90.
        start(data -> { }, "01500");
        assertTrue(host.pumpUntil(20000, () -> settings.orders != null && order(101) != null
                && Math.abs(order(101).total - 79.9) < 1e-9));
        assertTrue(host.page().contains("Buffet livre"));
    }

    @Test
    public void aKgOverrideKeepsTheWeighedTotal() throws Exception {
        // With the second product's Unit set to KG, the override shown as "Buffet livre" is
        // charged by weight: 1.500 x 59.90 = 89.85.
        start(data -> data.optJSONArray("products").optJSONObject(1).put("Unit", "KG"), "01500");
        assertTrue(host.pumpUntil(20000, () -> settings.orders != null && order(101) != null
                && Math.abs(order(101).total - 89.85) < 1e-9));
        assertTrue(host.page().contains("Buffet livre"));
    }

    @Test
    public void withNoFreeOrderTheOrdersAreFetchedAgainAndTheUserIsTold() throws Exception {
        // All three orders get OrderStatus 1, so none is free for the plate.
        MainActivity main = start(data -> {
            for (int i = 0; i < 3; i++) {
                data.optJSONArray("orders").optJSONObject(i).put("OrderStatus", 1);
            }
        }, "00350");
        assertTrue(host.pumpUntil(20000, () -> settings.orders != null));
        // Kept by reference: a refetch shows as a different list object, checked with != below.
        ArrayList<Order> loaded = settings.orders;
        assertTrue(host.pumpUntil(20000, () -> main.getString(R.string.stNoOrdersAvailable).equals(ShadowToast.getTextOfLatestToast())
                && settings.orders != loaded));
        // No order was charged.
        assertEquals(0.0, order(101).total, 0.0);
    }
}
