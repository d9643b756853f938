/*
 * Drives HardwareService through two client paths, a raw TCP socket on port 8888 and
 * HardwareServiceClient over the broadcast hub. It checks the replies to 402, which names the
 * picked scale, 403, which gives its weight, and 404, which sends a price frame. The simulated
 * scale is steered by the scale.weight or scale.weight.file property, set before the service
 * starts. setUp and tearDown clear the shared singletons and properties so each test starts from a
 * fresh app, and tearDown destroys the service each test started.
 */
package scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import app.printer.AppSettings;
import app.printer.HardwareServiceClient;
import app.printer.InitTask;
import br.com.torvelio.ixmefen.R;
import br.com.torvelio.ixmefen.services.HardwareService;
import broadcast.BroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import br.com.torvelio.ixmefen.Devices;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The scale flow through HardwareService, with the usb-serial stand-in's simulated scale behind a
 * CDC ACM device in ShadowUsbManager. Name order runs the TCP test first: the service's server
 * thread never releases port 8888, so only the first service started in this JVM serves it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScaleServiceTest {
    /** Matches no ARP line, so clients go over the broadcast hub. */
    private static final String DEVICE_ID = "NOSUCHDEVICE";
    /**
     * Built from the maker and product that Devices.attachScale gives the device, plus a port
     * suffix.
     */
    private static final String SCALE_NAME = "Toledo Prix Scale - Port: 0";

    private Context context;
    private ServiceController<HardwareService> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BroadcastManager.instance = null;
        AppSettings.instance = null;
    }

    @After
    public void tearDown() {
        System.clearProperty("scale.weight");
        System.clearProperty("scale.weight.file");
        if (controller != null) {
            controller.destroy();
        }
        BroadcastManager.instance = null;
        AppSettings.instance = null;
    }

    private void startService(boolean withScale) {
        if (withScale) {
            // Attached before create so the service finds the scale when it starts; startCommand
            // then runs its start path once, with start id 1.
            Devices.attachScale(context);
        }
        controller = Robolectric.buildService(HardwareService.class).create().startCommand(0, 1);
    }

    private String send(String command) {
        HardwareServiceClient client = new HardwareServiceClient(context, DEVICE_ID, command);
        client.sendTcpRequest();
        client.disconnect();
        return client.response;
    }

    private static String sendTcp(String command) throws Exception {
        // Refused connections are retried every 100 ms for up to 10 s; any other I/O failure, or a
        // reply slower than the 20 s read timeout, ends the call with an exception.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 8888), 2000);
                socket.setSoTimeout(20000);
                PrintWriter writer = new PrintWriter(socket.getOutputStream());
                // The command is framed between ANDROID_START| and |ANDROID_END on one line, and
                // only the first line back is returned.
                writer.print("ANDROID_START|" + command + "|ANDROID_END\n");
                writer.flush();
                return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            } catch (java.net.ConnectException e) {
                // the server thread may not be listening yet
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void a_tcpClientGetsWeightFromPort8888() throws Exception {
        // Binding and at once closing a ServerSocket succeeds only while nothing holds 8888, so no
        // earlier service in this JVM can answer in place of this one.
        try (ServerSocket probe = new ServerSocket(8888)) {
            // free, so the service started below is the one that answers
        } catch (java.io.IOException e) {
            fail("Port 8888 is held by a HardwareService started earlier in this JVM; run this class in its own fork");
        }
        System.setProperty("scale.weight", "01250");
        startService(true);

        // 402 goes first because it picks the scale that 403 then reads.
        assertEquals(SCALE_NAME, sendTcp("402"));
        assertEquals("01250", sendTcp("403"));
    }

    @Test
    public void b_weightOverBroadcastHubAfter402PickedScale() {
        System.setProperty("scale.weight", "01250");
        startService(true);

        assertEquals(SCALE_NAME, send("402"));
        assertEquals("01250", send("403"));
        // the scale echoes the price frame it was sent
        assertEquals("001250", send("404|001250"));
    }

    @Test
    public void c_sentinelWeightGivesEmpty() throws Exception {
        Path weightFile = Files.createTempFile("scale", ".txt");
        weightFile.toFile().deleteOnExit();
        Files.writeString(weightFile, "IIIII\n");
        System.setProperty("scale.weight.file", weightFile.toString());
        startService(true);

        assertEquals(SCALE_NAME, send("402"));
        assertEquals("", send("403"));
    }

    @Test
    public void c_scaleWithoutPermissionIsAskedAndConnectsOnTheGrant() throws Exception {
        System.setProperty("scale.weight", "01250");
        UsbManager usb = context.getSystemService(UsbManager.class);
        UsbDevice scale = Devices.attachScale(context);
        // attachScale always grants permission, so it is taken back here, and startService(false)
        // keeps the scale from being attached a second time.
        shadowOf(usb).revokePermission(scale, context.getPackageName());
        startService(false);

        assertEquals(SCALE_NAME, send("402"));
        // Without permission the scale is still named, but it gives no weight.
        assertEquals("", send("403"));
        // The user allows it: Android answers through the request's PendingIntent.
        PendingIntent request = PendingIntent.getBroadcast(context, 100, new Intent("br.com.torvelio.ixmefen.USB_SCALE_PERMISSION")
                .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns a PendingIntent only if the service already made one with request
        // code 100, this action and this package, so non-null proves it asked.
        assertNotNull(request);
        usb.grantPermission(scale);
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, scale)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The permission broadcast is delivered on the main looper, so it must run before the
        // service can connect and answer 403.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01250", send("403"));
    }

    @Test
    public void d_noScaleGivesEmpty402AndNoScalesToast() {
        startService(false);

        assertEquals("", send("402"));

        new InitTask(AppSettings.getInstance(context), 0).run();
        // The main looper is idled so a toast queued there during the run is shown before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.stNoScalesFound), ShadowToast.getTextOfLatestToast());
    }
}
