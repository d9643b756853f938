package br.com.torvelio.ixmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.printer.AppSettings;
import backend.BackendServer;
import br.com.torvelio.ixmefen.activities.MainActivity;
import br.com.torvelio.ixmefen.activities.SetupActivity;
import br.com.torvelio.ixmefen.services.HardwareService;
import xcheng.XChengPrinterService;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.stop();
        // BackendServer.stop is static and runs even after tests that never started a backend.
        BackendServer.stop();
    }

    @Test
    public void emptySettingsRunThePermissionChainStartTheServiceAndOpenSetupWithEveryPrinter() throws Exception {
        Devices.attachPrinter(host.app);
        Devices.installXCheng(host.app);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        // pumpUntil returns whether the condition held in time, so a timeout fails here rather
        // than further on.
        assertTrue(host.pumpUntil(10000, () -> host.last(SetupActivity.class) != null));
        SetupActivity setup = host.last(SetupActivity.class);
        // Setup can be open before its printer spinner has an adapter, so the test waits a second
        // time for the list.
        assertTrue(host.pumpUntil(15000, () -> setup.printer.getAdapter() != null));
        // List equality checks order too: the attached USB printer, then the XCheng service
        // package, then the network printer entry.
        assertEquals(java.util.Arrays.asList("Acme Printer", XChengPrinterService.PACKAGE, "Impressora de rede"), setup.printerNames);
        assertTrue(main.prefs.getBoolean("br.com.torvelio.ixmefen.PERMISSIONS_CHECKED", false));
        assertNotNull(main.uiHandler);
        assertNotNull(host.service);
        assertEquals(null, host.last(SetupActivity.class).getIntent().getStringExtra("Error"));
        // Read with default 0, so a missing USER_ID and a stored 0 both pass.
        assertEquals(0, host.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("br.com.torvelio.ixmefen.USER_ID", 0));
    }

    @Test
    public void withAllFilesAccessAlreadyHeldTheLastPermissionAnswerStartsTheAppOnce() throws Exception {
        // Marks MANAGE_EXTERNAL_STORAGE as allowed for this app's uid, so the all-files permission
        // is already held at launch.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.pumpUntil(10000, () -> main.prefs.getBoolean("br.com.torvelio.ixmefen.PERMISSIONS_CHECKED", false)));
        // A condition that never holds makes the host pump for the whole 500, giving any duplicate
        // start time to show up before the counts.
        host.pumpUntil(500, () -> false);
        // Exactly one service start and one SetupActivity: the last permission answer must start
        // the app only once.
        assertEquals(1, host.serviceStarts);
        assertEquals(1, host.activities.stream().filter(a -> a instanceof SetupActivity).count());
    }

    @Test
    public void hardwareStartUpConnectsTheScaleAndSetsUpTheStoredPrinter() throws Exception {
        // Port 0 lets the system pick a free port; its base URL is handed to host.loggedIn before
        // the launch.
        host.loggedIn(BackendServer.start(0).baseUrl);
        // commit() writes synchronously, so the stored printer is in place before MainActivity
        // starts.
        host.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("br.com.torvelio.ixmefen.PRINTER", "Impressora de rede")
                .putInt("br.com.torvelio.ixmefen.PRINTER_TYPE", 2)
                .putString("br.com.torvelio.ixmefen.PRINTER_LOCATION", "127.0.0.1")
                .commit();
        Devices.attachScale(host.app);
        // The app starts its own service, as on a phone.
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        // Both parts must hold: the service reports type 2 and the latest toast is the
        // connected-to-printer text for that name.
        assertTrue(host.pumpUntil(15000, () -> host.service != null && host.service.get().activePrinterType == 2
                && main.getString(R.string.stConnectedToPrinter, "Impressora de rede").equals(ShadowToast.getTextOfLatestToast())));
        HardwareService service = host.service.get();
        // showedToast looks at every toast shown, since the latest one is the printer's.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.stConnectedToScale)));
        assertEquals("127.0.0.1", service.activePrinterIpAddress);
        assertEquals("Toledo Prix Scale - Port: 0", AppSettings.getInstance(host.app).scaleId);
        assertNotNull(service.scaleManager.serialPort);
        assertTrue(service.scaleReady);
    }
}
