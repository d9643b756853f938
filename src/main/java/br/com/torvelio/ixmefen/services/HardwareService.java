/*
 * Runs as an Android started service that finds and drives receipt printers and USB serial scales,
 * and answers pipe-delimited text commands through the static handleCommand. onCreate builds the
 * ScaleManager and registers the scale permission receiver. onStartCommand then builds the
 * PrinterManager, starts the print job threads, runs a full device search that fills printerList
 * and the scale manager's lists, and registers the command receiver. Commands read those lists and
 * the active printer fields set by command 1040, and call the permission, print and connect
 * methods. The scale permission path can release scaleLatch, which the printer permission path
 * waits on while scaleReady is set, and the static usbPermissionPending flag tracks outstanding
 * USB permission requests.
 */
package br.com.torvelio.ixmefen.services;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import androidx.activity.result.PrinterDiscovery;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import bluetooth.BluetoothConnector;
import broadcast.BroadcastManager;
import connection.ConnectionFactory;

import printer.BluetoothPrinter;
import printer.PrinterInfo;
import printer.ReceiptPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import manager.PrinterManager;

import app.hardware.UsbPermissionReceiver;
import app.hardware.SerialStateHolder;
import app.hardware.PrintJobThread;

import scale.ScaleManager;
import scale.ScaleEntry;

import usb.PrinterConnection;

import util.AppUtils;

public class HardwareService extends Service {
    /**
     * Set by connectPrinter to wrap the printer manager's shared Bluetooth connector and the
     * device found by name; replaced on each successful lookup.
     */
    public BluetoothPrinter activePrinterLink;
    public String activePrinterName;
    /**
     * Connection kind chosen by command 1040. handleCommand acts on three values: 0 requests USB
     * permission, 1 selects the printer through printerManager, and 4 stores the MAC address from
     * field 8.
     */
    public int activePrinterType;
    public int activePrinterEncoding = 0;
    public String activePrinterIpAddress;
    /**
     * Defaults apply until command 1040 supplies non-empty values. 1040 also resets
     * activePrinterWidth from the character count: 48 maps to 68, 32 to 48 and 24 to 34. Any other
     * count leaves the width unchanged.
     */
    public int activePrinterDpi = 203;
    /**
     * Held as a float but only set from Integer.parseInt. printPendingData passes it minus one as
     * an int, so the default 48 becomes 47.
     */
    public float activePrinterCharCount = 48;
    public float activePrinterWidth = 68;
    public int activePrinterPort = 9100;
    public String activePrinterMacAddress;
    public PrintJobThread workerThread;
    /**
     * Replaced with an empty list on each onStartCommand.
     */
    public ArrayList<String> pendingCommands;
    /**
     * Starts at count 1 and cannot be reset. After the first countDown in requestScalePermission,
     * every later await returns at once.
     */
    public final CountDownLatch scaleLatch = new CountDownLatch(1);
    public SerialStateHolder activeSerialConnection;
    /**
     * The three receivers are built with modes 0, 1 and 2. The first is registered for
     * SERVICE_COMMAND through BroadcastManager. The second is registered with the platform for the
     * printer permission action in requestPrinterPermission, and the third for the scale
     * permission action in onCreate.
     */
    public final UsbPermissionReceiver commandReceiver = new UsbPermissionReceiver(this, 0);
    public final UsbPermissionReceiver printerPermissionReceiver = new UsbPermissionReceiver(this, 1);
    public final UsbPermissionReceiver scalePermissionReceiver = new UsbPermissionReceiver(this, 2);
    public PrinterManager printerManager;
    public boolean scaleReady = false;
    public boolean printing = false;
    /**
     * Entries are name=type strings. Each printer search rebuilds the list from scratch, and
     * command 101 returns it.
     */
    public ArrayList<String> printerList = new ArrayList<>();
    /**
     * Text waiting for printPendingData; cleared to an empty string only after printText returns.
     */
    public String pendingPrintData;
    /**
     * Static, so it is shared by every instance. It is set true just before a permission request
     * and cleared on the direct-grant, no-device and exception paths.
     */
    public static boolean usbPermissionPending = false;

    // Printer discovery helper
    public PrinterDiscovery printerDiscovery;
    public ScaleManager scaleManager;
    public String scaleName;

    /**
     * deviceType 0 searches both kinds, 1 only printers and 3 only scales; any other value does
     * nothing. Printer results go to printerList, and scale results go to scaleManager's
     * scaleEntries and scaleNames, which are cleared first. The printer search needs
     * printerManager, built in onStartCommand. The scale search dereferences scaleManager, built
     * in onCreate, without a null check.
     */
    public final void searchDevices(int deviceType) {
        boolean searchPrinters = false;
        boolean searchScales = false;

        if (deviceType == 3 || deviceType == 0) {
            searchScales = true;
        }

        if (deviceType == 1 || deviceType == 0) {
            searchPrinters = true;
        }

        if (searchPrinters) {
            AppUtils.log(this, "Searching printers.");
            // The list is replaced rather than cleared, and entries are appended in the order USB,
            // Bluetooth, then local services.
            printerList = new ArrayList<>();

            // The discovery helper is made once, and only after printerManager exists. Before that
            // the whole printer search is skipped and printerList stays empty.
            if (printerDiscovery == null && printerManager != null) {
                printerDiscovery = new PrinterDiscovery(this, printerManager);
            }

            if (printerDiscovery != null) {
                // USB printers
                ArrayList<PrinterInfo> usbPrinters = new ArrayList<>();
                Context context = printerDiscovery.context;
                AppUtils.log(context, "Searching for USB printers...");
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    if (deviceList.size() > 0) {
                        for (UsbDevice device : deviceList.values()) {
                            for (int i = 0; i < device.getInterfaceCount(); i++) {
                                // Every interface is checked, so a device exposing two
                                // printer-class interfaces is listed twice. Each USB printer gets
                                // type 0.
                                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                                    // When either descriptor string is null, the system device
                                    // path name is used instead. For example, a device with a null
                                    // product name is listed by its device name.
                                    if (device.getManufacturerName() != null && device.getProductName() != null) {
                                        usbPrinters.add(new PrinterInfo(String.format("%s %s", device.getManufacturerName(),
                                                device.getProductName()), 0, "", ""));
                                        AppUtils.log(context, String.format("USB printer found: %s %s",
                                                device.getManufacturerName(), device.getProductName()));
                                    } else {
                                        usbPrinters.add(new PrinterInfo(device.getDeviceName(), 0, "", ""));
                                        AppUtils.log(context, String.format("USB printer found: %s", device.getDeviceName()));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AppUtils.log(context, "Searching for USB printers failed. USB Manager not available.");
                }
                AppUtils.log(context, "Finished searching for USB printers.");
                for (PrinterInfo printer : usbPrinters) {
                    // Each entry becomes name=type. For example, a USB printer whose manufacturer
                    // and product strings are A and B gives "A B=0".
                    printerList.add(String.format("%s=%d", printer.name, printer.type));
                }

                // Bluetooth printers, without repeated addresses
                ArrayList<PrinterInfo> bluetoothPrinters = new ArrayList<>();
                AppUtils.log(context, "Searching for Bluetooth printers...");
                try {
                    for (PrinterInfo printer : printerDiscovery.printerManager.getPairedPrinters()) {
                        // A linear scan of the printers kept so far drops any paired printer whose
                        // address was already seen, so the first entry for an address wins.
                        boolean alreadyFound = false;
                        for (PrinterInfo knownPrinter : bluetoothPrinters) {
                            if (knownPrinter.address.equals(printer.address)) {
                                alreadyFound = true;
                                break;
                            }
                        }
                        if (!alreadyFound) {
                            bluetoothPrinters.add(printer);
                            AppUtils.log(context, String.format("Bluetooth device found: %s", printer.name));
                        }
                    }
                } catch (Exception ex) {
                    // A failure while reading paired printers keeps whatever was collected before
                    // it, and the search continues with local services.
                    ex.printStackTrace();
                }
                AppUtils.log(context, "Finished searching for Bluetooth printers.");
                for (PrinterInfo printer : bluetoothPrinters) {
                    printerList.add(String.format("%s=%d", printer.name, printer.type));
                }

                // Local printer services, found by their installed package
                ArrayList<PrinterInfo> localPrinters = new ArrayList<>();
                AppUtils.log(context, "Searching for local printers...");
                for (PrinterInfo printer : printerDiscovery.printerServices) {
                    try {
                        AppUtils.log(context, String.format("Checking %s service.", printer.name));
                        // Used only as an installed check: the name is treated as a package name.
                        // NameNotFoundException skips that service without stopping the loop.
                        context.getPackageManager().getPackageInfo(printer.name, 0);
                        localPrinters.add(printer);
                        AppUtils.log(context, String.format("%s service found.", printer.name));
                    } catch (PackageManager.NameNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                AppUtils.log(context, "Finished searching for local printers.");
                for (PrinterInfo printer : localPrinters) {
                    printerList.add(String.format("%s=%d", printer.name, printer.type));
                }
            }
        }

        if (searchScales) {
            AppUtils.log(this, "Searching serial ports.");

            Context scaleContext = scaleManager.context;
            AppUtils.log(scaleContext, "Searching for scales...");
            // Each device is probed with the library's default prober first. The custom table maps
            // one extra vendor and product id pair to the CDC-ACM driver and is tried only when
            // the default finds no driver.
            UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
            ProbeTable probeTable = new ProbeTable();
            probeTable.addProduct(5840, 2174, CdcAcmSerialDriver.class);
            UsbSerialProber customProber = new UsbSerialProber(probeTable);
            ArrayList<ScaleEntry> scaleEntries = scaleManager.scaleEntries;
            // Both lists belong to scaleManager and are cleared in place, so anything holding
            // these same list objects sees the new results.
            scaleEntries.clear();
            ArrayList<String> scaleNames = scaleManager.scaleNames;
            scaleNames.clear();
            UsbManager usbManager = scaleManager.usbManager;
            if (usbManager != null) {
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    UsbSerialDriver driver = defaultProber.probeDevice(device);
                    if (driver == null) {
                        driver = customProber.probeDevice(device);
                    }
                    if (driver != null) {
                        for (int port = 0; port < driver.getPorts().size(); port++) {
                            // One entry is made per port. For example, a two-port driver yields
                            // names ending in "Port: 0" and "Port: 1". Null descriptor strings
                            // appear as the text null.
                            String deviceName = String.format("%s %s - Port: %d", device.getManufacturerName(),
                                    device.getProductName(), port);
                            // Deduplication is by name only, so a second device with the same
                            // manufacturer, product and port number is skipped.
                            if (!scaleNames.contains(deviceName)) {
                                AppUtils.log(scaleContext, String.format("Serial device: %s", deviceName));
                                AppUtils.log(scaleContext, String.format("Serial device name: %s", device.getDeviceName()));
                                AppUtils.log(scaleContext, String.format("Serial driver name: %s", driver.getClass().getSimpleName()));
                                scaleEntries.add(new ScaleEntry(deviceName, device, driver));
                                scaleNames.add(deviceName);
                            }
                        }
                    }
                }
            } else {
                AppUtils.log(scaleContext, "Searching for scales failed. USB Manager not available.");
            }
            AppUtils.log(scaleContext, "Finished searching for scales.");
        }
    }

    /**
     * Looks the name up through printerManager and wraps the found Bluetooth device with the
     * manager's shared connector. Returns true once the device is found and nothing throws, even
     * when the connector was already connected. Returns false when printerManager is null, the
     * device is not found or any step throws; the error is logged.
     */
    public final boolean connectPrinter(String deviceName) {
        try {
            if (printerManager != null) {
                BluetoothDevice printerDevice = printerManager.findDevice(getApplicationContext(), deviceName);

                if (printerDevice != null) {
                    BluetoothConnector connector = printerManager.connector;
                    activePrinterLink = new BluetoothPrinter(connector, printerDevice);
                    // connect is skipped when the shared connector already reports a connection.
                    if (!connector.isConnected()) {
                        connector.connect(printerDevice);
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
        }

        return false;
    }

    /**
     * Prints pendingPrintData through a connection built from activePrinterName and the active
     * printer settings, and does nothing when the data is null or empty. Exceptions are logged and
     * swallowed. The data is cleared only after printText returns, so a failed print leaves it in
     * place for the next call.
     */
    public final void printPendingData() {
        try {
            if (pendingPrintData != null && !pendingPrintData.isEmpty()) {
                PrinterConnection pc = ConnectionFactory.create(this, activePrinterName, true);
                // The character count is passed one lower than configured, so 48 columns become 47
                // and 32 become 31.
                ReceiptPrinter rp = new ReceiptPrinter(
                    pc,
                    activePrinterDpi,
                    activePrinterWidth,
                    (int) (activePrinterCharCount - 1.0F),
                    activePrinterEncoding
                );

                rp.printText(pendingPrintData);
                pendingPrintData = "";
            }
        } catch (Exception ex) {
            AppUtils.logError(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }

    }

    /**
     * Builds a connection for activePrinterName to reach its USB device. If permission is already
     * held, it prints pending data right away. Otherwise it may wait on scaleLatch, then registers
     * printerPermissionReceiver and asks the platform for permission. A null connection or manager
     * makes it a no-op, and any exception clears usbPermissionPending.
     */
    public final void requestPrinterPermission() {
        try {
            AppUtils.log(this, String.format("Checking USB connection for printer %s", activePrinterName));
            PrinterConnection pc = ConnectionFactory.create(this, activePrinterName, false);
            UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
            AppUtils.log(this, String.format("USB Connection %s.", pc != null ? "OK" : "NULL"));
            AppUtils.log(this, String.format("USB Manager %s.", usbManager != null ? "OK" : "NULL"));

            if (pc != null && usbManager != null) {
                UsbDevice usbDevice = pc.device;

                if (usbManager.hasPermission(usbDevice)) {
                    AppUtils.log(this, "USB permission for printer already requested. Printing...");
                    printPendingData();
                    usbPermissionPending = false;
                } else {
                    // When the scale is marked ready, this thread blocks until scaleLatch is
                    // released, which keeps the printer request behind the scale's permission
                    // handling. An interrupt is logged and the request goes on.
                    if (scaleReady) {
                        try {
                            scaleLatch.await();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    usbPermissionPending = true;
                    AppUtils.log(this, "Requesting USB permission for printer...");
                    final String ACTION_USB_PERMISSION = "br.com.torvelio.ixmefen.USB_PRINTER_PERMISSION";
                    // setPackage limits the permission broadcast to this app. The request code
                    // differs from the one the scale request uses, so the two PendingIntents stay
                    // apart.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 200, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    // The receiver is registered just before requesting, so the result broadcast
                    // for this action can reach it. It is registered again on each request and
                    // unregistered only in onDestroy.
                    registerReceiver(printerPermissionReceiver, filter);
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    AppUtils.log(this, "USB permission for printer requested.");
                }
            }
        } catch (Exception ex) {
            usbPermissionPending = false;
            AppUtils.logError(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }

    }

    /**
     * Uses the first name in scaleManager.scaleNames, not scaleName, which is only logged. Every
     * path except an outstanding permission request counts scaleLatch down, so printer requests
     * waiting on it move on. With permission already held, it connects under the scaleManager lock
     * and sets scaleReady from whether connect threw.
     */
    public final void requestScalePermission() {
        try {
            AppUtils.log(this, String.format("Checking USB connection for scale %s", scaleName));

            // Obtém o primeiro dispositivo detectado pelo ScaleManager
            ArrayList<String> scaleNames = scaleManager.scaleNames;
            // No scale was detected: the flags are cleared and the latch released, so nothing
            // waiting on it stays blocked.
            if (scaleNames == null || scaleNames.isEmpty()) {
                AppUtils.log(this, "No scale devices found.");
                scaleReady = false;
                usbPermissionPending = false;
                scaleLatch.countDown();
                return;
            }

            // A null result takes the else branch below, which also releases the latch.
            UsbDevice usbDevice = scaleManager.findDeviceByName(scaleNames.get(0));
            UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

            AppUtils.log(this, String.format("USB Device %s.", usbDevice != null ? "OK" : "NULL"));
            AppUtils.log(this, String.format("USB Manager %s.", usbManager != null ? "OK" : "NULL"));

            if (usbDevice != null && usbManager != null) {
                // Verificamos hasPermission para saber se a permissão ainda está pendente.
                if (usbManager.hasPermission(usbDevice)) {
                    // Permissão já concedida — pode conectar diretamente
                    AppUtils.log(this, "USB permission already granted (device_filter). Connecting...");
                    usbPermissionPending = false;
                    // Locks scaleManager so this connect cannot overlap other code that
                    // synchronizes on the same object.
                    synchronized (scaleManager) {
                        try {
                            scaleManager.connect(usbDevice);
                            scaleReady = true;
                        } catch (Exception ex) {
                            scaleReady = false;
                            AppUtils.logError(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                        }
                    }
                    // Released after the connect attempt either way, so a waiting printer request
                    // proceeds whether scaleReady ended true or false.
                    scaleLatch.countDown();

                } else {
                    // Não tem permissão — solicita explicitamente (dispara o dialog do Android)
                    usbPermissionPending = true;
                    AppUtils.log(this, "Requesting USB permission for scale...");
                    // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new
                    // intent's extras instead of keeping the old ones.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // No Android 12+ a mutabilidade do PendingIntent é declarada explicitamente
                        flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                    }
                    // No receiver is registered here, because scalePermissionReceiver was
                    // registered for this action in onCreate. On this path this method does not
                    // count the latch down.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100, new Intent("br.com.torvelio.ixmefen.USB_SCALE_PERMISSION").setPackage(getPackageName()), flags);
                    usbManager.requestPermission(usbDevice, pendingIntent);
                    AppUtils.log(this, "USB permission for scale requested.");
                }
            } else {
                // Reached when the device or the USB manager is null.
                scaleReady = false;
                usbPermissionPending = false;
                scaleLatch.countDown();
            }
        } catch (Exception ex) {
            // Failure mirrors the no-device path: the scale is not ready, no request is
            // outstanding, and the latch is released.
            scaleReady = false;
            usbPermissionPending = false;
            scaleLatch.countDown();
            AppUtils.logError(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Static entry point that parses one command, acts on the given service and returns the reply
     * text. Null or empty input and unknown codes return an empty string. ret is set only at the
     * end of each case, so an exception thrown inside a case is logged and also yields an empty
     * string.
     */
    public static String handleCommand(HardwareService service, String command) {
        String ret = "";

        if (command == null || command.isEmpty()) {
            return ret;
        }

        try {
            String message = command.replace("ANDROID_START|", "").replace("|ANDROID_END", "");

            // Limit -1 keeps trailing empty fields. For example,
            // "ANDROID_START|1040|P|1|||32|||ANDROID_END" becomes the eight fields 1040, P, 1,
            // empty, empty, 32, empty, empty.
            String[] fields = message.split("\\|", -1);
            if (fields.length <= 0) {
                return ret;
            }

            // These four codes are not logged on arrival. None of them has a case below, so they
            // return an empty string.
            if (!fields[0].equals("803") && !fields[0].equals("1301") && !fields[0].equals("1302") && !fields[0].equals("VPNCMD")) {
                AppUtils.log(service, String.format("Command received: %s", fields[0]));
            }

            switch (fields[0]) {
                case "101":
                    /*
                    101 - Retorna lista de impressoras.
                    ANDROID_START|101||||||||ANDROID_END
                    No retorno será esperado uma lita de
                    impressoras no formato printerName=printerType|
                    */
                    AppUtils.log(service, "Getting printer list.");
                    StringBuilder builder = new StringBuilder();
                    // Replies with the list from the previous search, each entry followed by a
                    // pipe, e.g. "A B=0|C=1|". The search that runs afterwards refreshes
                    // printerList for the next 101.
                    Iterator<String> iterator = service.printerList.iterator();

                    while (iterator.hasNext()) {
                        String printerInfo = iterator.next();
                        builder.append(String.format("%s|", printerInfo));
                    }

                    service.searchDevices(1);
                    ret = builder.toString();
                    break;
                case "1040":
                    /*
                    Configura a impressora para ser usada em todo o fluxo
                     */
                    service.activePrinterName = fields[1];
                    AppUtils.log(service, String.format("Printer: %s.", service.activePrinterName));

                    // Field 1 is stored unconditionally, and fields 2 to 7 only when non-empty, so
                    // blank fields keep earlier values. With the eight fields above, the type
                    // becomes 1, encoding and DPI stay as they were, and character count 32 gives
                    // width 48. IP and port are unchanged, and then selectPrinter is called. A
                    // missing field or non-numeric value throws after earlier fields were stored,
                    // and the reply is empty.
                    String paramType = fields[2];
                    if (!paramType.isEmpty()) {
                        service.activePrinterType = Integer.parseInt(paramType);
                    }
                    AppUtils.log(service, String.format("Printer Type: %d.", service.activePrinterType));

                    String paramEncoding = fields[3];
                    if (!paramEncoding.isEmpty()) {
                        service.activePrinterEncoding = Integer.parseInt(paramEncoding);
                        AppUtils.log(service, String.format("Printer Encoding: %d.", service.activePrinterEncoding));
                    }

                    String paramDpi = fields[4];
                    if (!paramDpi.isEmpty()) {
                        service.activePrinterDpi = Integer.parseInt(paramDpi);
                        AppUtils.log(service, String.format("Printer DPI: %d.", service.activePrinterDpi));
                    }

                    String paramCharCount = fields[5];
                    if (!paramCharCount.isEmpty()) {
                        service.activePrinterCharCount = Integer.parseInt(paramCharCount);
                        AppUtils.log(service, String.format("Printer Line Chars: %f.", service.activePrinterCharCount));

                        // The width follows the raw text, so "048" sets the count to 48 but leaves
                        // the width as it was.
                        switch (paramCharCount) {
                            case "48":
                                service.activePrinterWidth = 68;
                                break;
                            case "32":
                                service.activePrinterWidth = 48;
                                break;
                            case "24":
                                service.activePrinterWidth = 34;
                                break;
                        }
                    }

                    String paramIpAddress = fields[6];
                    if (!paramIpAddress.isEmpty()) {
                        service.activePrinterIpAddress = paramIpAddress;
                        AppUtils.log(service, String.format("Printer IP Address: %s.", service.activePrinterIpAddress));
                    }

                    String paramPort = fields[7];
                    if (!paramPort.isEmpty()) {
                        service.activePrinterPort = Integer.parseInt(paramPort);
                        AppUtils.log(service, String.format("Printer Port: %d.", service.activePrinterPort));
                    }

                    // Field 8 is read only for type 4, so other types need just eight fields. Type
                    // 0 can block on scaleLatch, and it prints any pending data at once if
                    // permission is already held.
                    if (service.activePrinterType == 4) {
                        String paramMacAddress = fields[8];
                        if (!paramMacAddress.isEmpty()) {
                            service.activePrinterMacAddress = paramMacAddress;
                            AppUtils.log(service, String.format("Printer MAC Address: %s.", service.activePrinterMacAddress));
                        }
                    } else if (service.activePrinterType == 0) {
                        service.requestPrinterPermission();
                    } else if (service.activePrinterType == 1) {
                        // Throws when printerManager is null, which ends with an empty reply.
                        service.printerManager.selectPrinter(service.activePrinterName);
                    }

                    ret = "OK";
                    break;
                case "1041":
                    // The connect result is ignored, so the reply is OK even when no device was
                    // found.
                    service.connectPrinter(service.activePrinterName);
                    ret = "OK";
                    break;
                case "402":
                    // Picks the first detected scale, requests its permission and replies with its
                    // name. With no scales, nothing is requested and the reply is empty.
                    ArrayList<String> scaleNames = service.scaleManager.scaleNames;
                    if (scaleNames != null && scaleNames.size() > 0) {
                        // configura a primeira porta USB encontrada
                        service.scaleName = service.scaleManager.scaleNames.get(0);
                        service.requestScalePermission();

                        ret = service.scaleManager.scaleNames.get(0);
                    }

                    break;
                case "403":
                    // Reads once. An empty or listed reading starts a retry loop with attempt at
                    // 1, sleeping 500 ms before each reread, so there are at most two retries and
                    // three reads. The loop condition tests only the four listed values, so an
                    // empty reread ends it. Three listed readings in a row take about one second
                    // and give an empty reply.
                    String weight = service.scaleManager.readWeight();
                    if (weight.isEmpty() || weight.equals("IIIII") || weight.equals("NNNNN")
                            || weight.equals("SSSSS") || weight.equals("000+")) {
                        int attempt = 1;
                        do {
                            attempt++;
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AppUtils.log(service, "Unable to get weight. Retrying...");
                            weight = service.scaleManager.readWeight();
                        } while (attempt < 3 && (weight.equals("IIIII") || weight.equals("NNNNN")
                                || weight.equals("SSSSS") || weight.equals("000+")));
                    }

                    // leituras inválidas da balança retornam vazio
                    if (weight.equals("IIIII") || weight.equals("NNNNN") || weight.equals("SSSSS")
                            || weight.equals("000+")) {
                        weight = "";
                    }
                    AppUtils.log(service, String.format("Weight: %s.", weight));
                    ret = weight;
                    break;
                case "404":
                    // Field 1 is forwarded unchanged; a message without it throws and the reply is
                    // empty.
                    ret = service.scaleManager.sendPrice(fields[1]);
                    break;
            }
        } catch (Exception ex) {
           // Only the message is logged here, while the instance methods use logError with the
           // stack trace.
           AppUtils.log(service,  String.format("Error! %s", ex.getMessage()));
        }

        return ret;
    }

    @Override
    public final void onCreate() {
        // onCreate runs before onStartCommand, so scaleManager exists before the first device
        // search dereferences it.
        super.onCreate();
        scaleManager = new ScaleManager(getApplicationContext());
        final String ACTION_USB_SCALE_PERMISSION = "br.com.torvelio.ixmefen.USB_SCALE_PERMISSION";
        IntentFilter filter = new IntentFilter(ACTION_USB_SCALE_PERMISSION);
        // Registered once for the life of the service, while the printer receiver is registered on
        // each request.
        registerReceiver(scalePermissionReceiver, filter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        try {
            // Only the mode-0 thread kept in workerThread is interrupted; mode-1 threads started
            // in onStartCommand are not referenced here.
            if (workerThread != null) {
                workerThread.interrupt();
                workerThread = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (commandReceiver != null) {
            try {
                // Unregistered through the same BroadcastManager that registered it in
                // onStartCommand.
                BroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    return;
                }
            }
        }

        try {
            try {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, caught here. This happens, for example, when no
                // printer permission was ever requested.
                unregisterReceiver(printerPermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unregisterReceiver(scalePermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Limpa recursos do ScaleManager
            // Fecha porta serial
            UsbSerialPort scalePort = scaleManager.serialPort;
            if (scalePort != null) {
                try {
                    // DTR and RTS are dropped before closing. Each step has its own catch, so a
                    // failure in one still lets close and the field reset run.
                    scalePort.setDTR(false);
                    scalePort.setRTS(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    scalePort.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Cleared so scaleManager no longer references the closed port; the connection
                // field below is handled the same way.
                scaleManager.serialPort = null;
            }

            // Fecha conexão USB usada pela balança
            UsbDeviceConnection scaleConnection = scaleManager.connection;
            if (scaleConnection != null) {
                scaleConnection.close();
                scaleManager.connection = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding yields no interface; the service works through start requests and the command
        // broadcast.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.log(this, "Starting HardwareService...");
        // Any commands in the previous list are discarded on each start.
        pendingCommands = new ArrayList<>();

        try {
            // A failure leaves printerManager unchanged, which is null on the first start. Then
            // the printer search is skipped, 1041 returns OK without connecting, and type 1 in
            // 1040 gives an empty reply.
            printerManager = new PrinterManager(getApplicationContext());
            printerManager.initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A mode-1 thread is started on every start request without being stored. The mode-0
        // worker is created only once and kept for onDestroy.
        new PrintJobThread(this, 1).start();

        if (workerThread == null) {
            workerThread = new PrintJobThread(this, 0);
            workerThread.start();
        }

        // The search runs on every start before the command receiver is registered, so printerList
        // has entries before the first 101 command.
        searchDevices(0);
        BroadcastManager.getInstance(getApplicationContext()).registerReceiver(
            commandReceiver,
            new IntentFilter("SERVICE_COMMAND")
        );

        // If the process is killed, the system does not recreate the service until it is
        // explicitly started again.
        return START_NOT_STICKY;
    }
}
