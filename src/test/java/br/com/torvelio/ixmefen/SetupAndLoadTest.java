/*
 * Runs the app end to end under Robolectric, with AndroidHost answering Android's requests and a
 * BackendServer on a free port. The tests cover setup login, prefilling setup from config.xml,
 * refused logins and connects, the load chain after login, and losing the network. Each test
 * launches MainActivity and then calls pumpUntil, which repeats AndroidHost's round and the main
 * looper until a condition holds or time runs out. Assertions then read the shared preferences,
 * AppSettings, the newest activities and the WebView's last HTML.
 */
package br.com.torvelio.ixmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.printer.AppSettings;
import backend.BackendServer;
import br.com.torvelio.ixmefen.activities.MainActivity;
import br.com.torvelio.ixmefen.activities.SetupActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupAndLoadTest {
    /**
     * JUnit builds a new test instance for each test, so the static singletons AndroidHost clears
     * are reset before anything runs.
     */
    private final AndroidHost host = new AndroidHost();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0);
    }

    @After
    public void tearDown() {
        // host.stop destroys HardwareService if a start request created it.
        host.stop();
        BackendServer.stop();
    }

    /**
     * Without stored settings, MainActivity starts SetupActivity; the wait also requires the
     * printer spinner's adapter, because tests select from that list.
     */
    private SetupActivity openSetup() throws Exception {
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.pumpUntil(15000, () -> host.last(SetupActivity.class) != null
                && host.last(SetupActivity.class).printer.getAdapter() != null));
        return host.last(SetupActivity.class);
    }

    @Test
    public void setupLogsInStoresTheSettingsAndReturnsToMain() throws Exception {
        SetupActivity setup = openSetup();
        setup.serverUrl.setText(backend.baseUrl);
        setup.user.setText("operator");
        setup.password.setText("balanca");
        setup.printerLocation.setText("127.0.0.1");
        // The printer is picked by its displayed name rather than a fixed index, and the network
        // printer is stored below as PRINTER_TYPE 2.
        setup.printer.setSelection(setup.printerNames.indexOf("Impressora de rede"));
        setup.findViewById(R.id.btConnect).performClick();
        // Setup finishes itself only after the login reply has been handled.
        assertTrue(host.pumpUntil(10000, setup::isFinishing));
        SharedPreferences prefs = host.app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertEquals(backend.baseUrl, prefs.getString("br.com.torvelio.ixmefen.ID", ""));
        assertEquals(7, prefs.getInt("br.com.torvelio.ixmefen.USER_ID", 0));
        assertEquals(3, prefs.getInt("br.com.torvelio.ixmefen.ENTERPRISE", 0));
        // The password is stored Base64-encoded, not as typed.
        assertEquals("YmFsYW5jYQ==", prefs.getString("br.com.torvelio.ixmefen.PASSWORD", ""));
        // The product code comes from the configs reply fetched during login.
        assertEquals("1001", prefs.getString("br.com.torvelio.ixmefen.PRODUCT_CODE", ""));
        assertEquals(2, prefs.getInt("br.com.torvelio.ixmefen.PRINTER_TYPE", 0));
        assertEquals("127.0.0.1", prefs.getString("br.com.torvelio.ixmefen.PRINTER_LOCATION", ""));
        assertFalse(prefs.getString("br.com.torvelio.ixmefen.LOGO", "").isEmpty());
        // Finishing setup starts a second MainActivity, built by pump from the started intent,
        // next to the one launched first.
        assertTrue(host.pumpUntil(5000, () -> host.activities.stream().filter(a -> a instanceof MainActivity).count() == 2));
    }

    @Test
    public void aConfigXmlFillsSetupAndItsPasswordLogsIn() throws Exception {
        // The file is written before launch, so the settings load at startup imports it and setup
        // opens prefilled.
        File config = new File(Environment.getExternalStorageDirectory(), "config.xml");
        Files.write(config.toPath(), ("<config><package>" + host.app.getPackageName() + "</package><url>" + backend.baseUrl
                + "</url><user>operator</user><password>balanca</password></config>").getBytes(StandardCharsets.UTF_8));
        SetupActivity setup = openSetup();
        // The field shows the password as plain text, not in its stored encoded form.
        assertEquals("balanca", setup.password.getText().toString());
        setup.findViewById(R.id.btConnect).performClick();
        assertTrue(host.pumpUntil(10000, setup::isFinishing));
        assertEquals(7, host.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("br.com.torvelio.ixmefen.USER_ID", 0));
    }

    @Test
    public void aUserNameWithAnAmpersandReachesTheServerWhole() throws Exception {
        // The server restarts on data whose user is bar&grill, so the login succeeds only if that
        // name reaches the server whole rather than cut at the '&'.
        BackendServer.stop();
        backend = BackendServer.start(0, AndroidHost.backendData(data -> data.getJSONObject("user").put("user", "bar&grill")));
        SetupActivity setup = openSetup();
        setup.serverUrl.setText(backend.baseUrl);
        setup.user.setText("bar&grill");
        setup.password.setText("balanca");
        setup.findViewById(R.id.btConnect).performClick();
        assertTrue(host.pumpUntil(10000, setup::isFinishing));
    }

    @Test
    public void aRefusedLoginLeavesTheUserOnSetupWithAMessage() throws Exception {
        SetupActivity setup = openSetup();
        setup.serverUrl.setText(backend.baseUrl);
        setup.user.setText("operator");
        setup.password.setText("wrong");
        setup.findViewById(R.id.btConnect).performClick();
        // A refused login shows the error text, toasts the same message, keeps setup open and
        // stores no user id.
        assertTrue(host.pumpUntil(10000, () -> setup.errorText.getVisibility() == View.VISIBLE));
        assertEquals(setup.getString(R.string.stLoginError), setup.errorText.getText().toString());
        assertEquals(setup.getString(R.string.stLoginError), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        assertEquals(0, host.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("br.com.torvelio.ixmefen.USER_ID", 0));
    }

    @Test
    public void theLoadChainShowsTheDefaultScreenAndFillsTheLists() throws Exception {
        // The preferences a finished setup leaves are written first, so MainActivity loads at once
        // instead of opening setup.
        host.loggedIn(backend.baseUrl);
        host.launch(new Intent(host.app, MainActivity.class));
        AppSettings settings = AppSettings.getInstance(host.app);
        // Both the product list and a first page must exist, which marks the end of the load
        // chain.
        assertTrue(host.pumpUntil(15000, () -> settings.products != null && host.page() != null));
        // The page itself is the failure message, so a failing run shows what was displayed
        // instead.
        assertTrue(host.page(), host.page().contains("Coloque o prato"));
        // The logo from the preferences is embedded in the page as a PNG data URI.
        assertTrue(host.page().contains("src='data:image/png;base64,iVBOR"));
        // These counts and first entries come from the server's default data file.
        assertEquals(3, settings.orders.size());
        assertEquals("Comanda 101", settings.orders.get(0).name);
        assertEquals(2, settings.products.size());
        assertEquals("KG", settings.products.get(0).unit);
        assertEquals(4, settings.contentFiles.size());
        assertEquals("1001", settings.productCode);
        assertEquals(80.0, settings.maxValue, 0.0);
        // The load chain also started HardwareService, which AndroidHost created on the first
        // start request.
        assertNotNull(host.service);
        assertEquals(null, host.last(SetupActivity.class));
    }

    @Test
    public void aConfiguredProductNotSoldByKgIsReported() throws Exception {
        BackendServer.stop();
        // With productType set to 0, the configured product is not sold by the kilogram, and
        // loading must report this with a toast.
        backend = BackendServer.start(0, AndroidHost.backendData(data -> data.getJSONObject("configs").put("productType", 0)));
        host.loggedIn(backend.baseUrl);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.pumpUntil(15000, () -> main.getString(R.string.stProductNotKg).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aRefusedConnectOpensSetupWithTheError() throws Exception {
        // The stored URL points at the server's port, but the server is stopped before launch, so
        // the connect is refused and MainActivity must open setup with the Error extra "1".
        host.loggedIn("http://127.0.0.1:" + backend.port + "/closed");
        BackendServer.stop();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.pumpUntil(15000, () -> host.last(SetupActivity.class) != null));
        SetupActivity setup = host.last(SetupActivity.class);
        assertEquals("1", setup.getIntent().getStringExtra("Error"));
        assertEquals(View.VISIBLE, setup.errorText.getVisibility());
    }

    @Test
    public void withoutNetworkTheLoadingViewWaitsUntilItIsBack() throws Exception {
        host.loggedIn(backend.baseUrl);
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Without an active network, the app must show the progress bar and hide the WebView
        // container.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.pumpUntil(5000, () -> main.progressBar.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.webViewContainer.getVisibility());
        // Restoring the saved network info, with no relaunch, must let the same activity load the
        // page and swap the two views back.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertTrue(host.pumpUntil(15000, () -> host.page() != null));
        assertEquals(View.GONE, main.progressBar.getVisibility());
        assertEquals(View.VISIBLE, main.webViewContainer.getVisibility());
    }
}
