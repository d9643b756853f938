package hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Looper;
import android.os.Parcelable;

import androidx.appcompat.widget.ServicePrinter;
import bluetooth.BluetoothConnector;
import br.com.torvelio.ixmefen.Devices;
import br.com.torvelio.ixmefen.services.HardwareService;
import printer.Connection;
import printer.ReceiptPrinter;
import xcheng.XChengPrinterService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Printing and printer discovery through HardwareService and its print worker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterHardwareTest.RecordingUsbConnection.class)
public class PrinterHardwareTest {
    /**
     * "\\n" puts a backslash and an n in the job file, not a newline; the job's line breaks are
     * written that way.
     */
    static final String RECEIPT = "[C]<b>Total: R$ 12,50</b>\\n[L]<b>Banana</b>[R]1,250\\n"
            + "[C]<barcode type='ean13' text='none'>7891234567895</barcode>\\n[C]\\n</cut>";
    /**
     * Byte commands that start with ESC (27); assertReceipt looks for each one in the output.
     */
    static final byte[] CENTER = {27, 97, 1}, BOLD = {27, 69, 1}, CUT = {27, 105};

    /** Keeps what the app sends in bulk transfers to USB devices. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so it is shared by all tests and by the worker thread; access is synchronized
         * and the USB test resets it first.
         */
        static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (SENT) {
                SENT.write(buffer, offset, length);
            }
            // Returning the full length reports every byte as sent.
            return length;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null when a test never calls start(), which tearDown checks.
     */
    private ServiceController<HardwareService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    private HardwareService start() {
        // create() then startCommand with flags 0 and start id 1, as the system would start it.
        controller = Robolectric.buildService(HardwareService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static UsbDevice usbPrinter() {
        // A printer-class interface with one IN (0x81, direction bit set) and one OUT (0x02) bulk
        // endpoint of 64 bytes.
        UsbInterface iface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        iface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0x80, 50);
        config.setInterfaces(new Parcelable[] {iface});
        // Manufacturer "Acme" and product "Printer" make up the name "Acme Printer" seen in the
        // printer list.
        return new UsbDevice.Builder("/dev/bus/usb/001/005", 0x0416, 0x5011, 0, 0, 0, "Acme", "Printer", "1.0",
                new UsbConfiguration[] {config}, "SN2", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Writes a print job the way the app does, then waits for the worker to take and delete it. */
    private static void printJob(HardwareService service) throws Exception {
        // The job is written outside the printer folder and renamed in, so it appears there whole.
        File dir = new File(service.getFilesDir(), "printer");
        dir.mkdirs();
        File tmp = new File(service.getFilesDir(), "job.tmp");
        Files.write(tmp.toPath(), RECEIPT.getBytes(StandardCharsets.UTF_8));
        File job = new File(dir, "job1.txt");
        assertTrue(tmp.renameTo(job));
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s; the loop ends when the worker deletes the file.
        while (job.exists() && System.currentTimeMillis() < deadline) {
            // the main looper hands over service bindings
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse("job file deleted", job.exists());
    }

    private static String iso(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * ISO-8859-1 maps each byte to one char, so command bytes survive as substrings to search for.
     */
    private static void assertReceipt(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("Total: R$ 12,50") && text.contains("Banana"));
        for (byte[] command : new byte[][] {CENTER, BOLD, CUT}) {
            assertTrue(text, text.contains(new String(command, StandardCharsets.ISO_8859_1)));
        }
    }

    @Test
    public void networkPrinterGetsReceiptAndFileIsDeleted() throws Exception {
        // Bound to loopback on a free port with a backlog of 1; the port goes into the command
        // below.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            HardwareService service = start();
            assertEquals("OK", HardwareService.handleCommand(service,
                    "ANDROID_START|1040|Net|2|0|203|48|127.0.0.1|" + printer.getLocalPort() + "||ANDROID_END"));
            printJob(service);

            // accept waits up to 10 s; the short read timeout below ends reading once the app
            // stops sending.
            printer.setSoTimeout(10000);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (Socket socket = printer.accept()) {
                socket.setSoTimeout(300);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) received.write(buffer, 0, n);
                } catch (java.net.SocketTimeoutException idle) {
                    // the app keeps the link open; the job is complete once the file is gone
                }
            }
            assertReceipt(received.toByteArray());
        }
    }

    @Test
    public void xchengServiceGetsTheReceipt() throws Exception {
        Devices.installXCheng(RuntimeEnvironment.getApplication());
        // The printed bytes are kept by XChengPrinterService, so earlier jobs are cleared first.
        XChengPrinterService.clear();
        HardwareService service = start();
        assertEquals("OK", HardwareService.handleCommand(service,
                "ANDROID_START|1040|com.xcheng.printerservice|3||||||ANDROID_END"));
        printJob(service);
        String text = new String(XChengPrinterService.printed(), StandardCharsets.ISO_8859_1);
        // One element a line: its text runs merged and padded to 48 characters, the first run's
        // bold carried over the rest and switched off after the feed; the cut last.
        assertTrue(text, text.contains(iso(Connection.BOLD_ON) + iso(Connection.UNDERLINE_OFF) + "Banana"
                + String.format("%37s", "") + "1,250\n" + iso(Connection.BOLD_OFF)));
        assertTrue(text, text.endsWith(iso(Connection.CUT)));
    }

    @Test
    public void xchengPrintsTheTextBeforeABarcodeAndWhatFollowsIt() {
        Devices.installXCheng(RuntimeEnvironment.getApplication());
        XChengPrinterService.clear();
        ReceiptPrinter printer = new ReceiptPrinter(new ServicePrinter(context), 203, 48, 32, 0);
        // Idling the main looper lets the service binding arrive before printing.
        shadowOf(Looper.getMainLooper()).idle();
        printer.printLines("[L]EAN <barcode type='ean13' text='none'>7891234567895</barcode>[R]fim");
        String text = iso(XChengPrinterService.printed());
        // The text before the barcode ends its own line, and the text after it comes last.
        assertTrue(text, text.contains("EAN \n") && text.contains("7891234567895") && text.endsWith("fim\n"));
    }

    /** A Bluetooth device with this address, Bluetooth use allowed; paired as "Star BT" if asked. */
    private BluetoothDevice bluetoothPrinter(String address, boolean paired) {
        // BLUETOOTH_CONNECT is granted first, before the adapter and device are used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (paired) {
            shadowOf(device).setName("Star BT");
            // Only a paired device is named and placed in the bonded set; the MAC-address test
            // leaves it unpaired.
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        }
        return device;
    }

    /** What the app wrote to the device's RFCOMM socket (Robolectric gives every device the same one). */
    private static byte[] bluetoothSent(BluetoothDevice device) throws Exception {
        PipedInputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothConnector.SPP_UUID))
                .getOutputStreamSink();
        // Reads what is buffered now, which is enough because the job file is already gone.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    @Test
    public void pairedBluetoothPrinterGetsTheReceipt() throws Exception {
        BluetoothDevice printer = bluetoothPrinter("00:11:22:33:44:55", true);
        HardwareService service = start();
        // Type 1 finds the printer by its paired name.
        assertEquals("OK", HardwareService.handleCommand(service, "ANDROID_START|1040|Star BT|1|0|203|48||||ANDROID_END"));
        printJob(service);
        assertReceipt(bluetoothSent(printer));
    }

    @Test
    public void bluetoothPrinterByMacAddressGetsTheReceipt() throws Exception {
        BluetoothDevice printer = bluetoothPrinter("66:55:44:33:22:11", false);
        HardwareService service = start();
        // Type 4 takes the MAC address instead of a name.
        assertEquals("OK", HardwareService.handleCommand(service,
                "ANDROID_START|1040|BT|4|0|203|48|||66:55:44:33:22:11|ANDROID_END"));
        printJob(service);
        assertReceipt(bluetoothSent(printer));
    }

    @Test
    public void printerListHasUsbAndPairedBluetoothPrinters() {
        // false: the device is added without USB permission.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbPrinter(), false);
        bluetoothPrinter("00:11:22:33:44:55", true);

        HardwareService service = start();
        // Each entry is name=type followed by '|': USB as 0, paired Bluetooth as 1.
        assertEquals("Acme Printer=0|Star BT=1|",
                HardwareService.handleCommand(service, "ANDROID_START|101||||||||ANDROID_END"));
    }

    @Test
    public void usbPrinterPrintsOncePermissionIsGranted() throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbPrinter();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        synchronized (RecordingUsbConnection.SENT) {
            // Clears bytes left by earlier tests in the static buffer.
            RecordingUsbConnection.SENT.reset();
        }
        HardwareService service = start();
        // set directly: command 1040 would ask for permission too, and the second registration
        // of the permission receiver makes its second unregister throw
        service.activePrinterName = "Acme Printer";
        service.activePrinterType = 0;
        printJob(service);
        // Without permission the job is taken but nothing reaches the device.
        assertEquals(0, RecordingUsbConnection.SENT.size());

        usbManager.grantPermission(device);
        // The broadcast with the app's permission action and the granted extra stands in for the
        // system's answer; idling the looper delivers it.
        context.sendBroadcast(new Intent("br.com.torvelio.ixmefen.USB_PRINTER_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (RecordingUsbConnection.SENT) {
            assertReceipt(RecordingUsbConnection.SENT.toByteArray());
        }
    }
}
