package br.com.torvelio.ixmefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import xcheng.XChengPrinterService;

/**
 * The devices a run plugs in: the USB scale that the usb-serial stand-in serves and the XCheng
 * printer service app.
 */
public final class Devices {
    public static UsbDevice usbDevice(String name, int vendorId, int productId, String maker, String product, int... interfaceClasses) {
        UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
        for (int i = 0; i < interfaceClasses.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, null, interfaceClasses[i], 0, 0);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, maker, product, "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * A CDC ACM scale on the vendor/product pair HardwareService's prober knows, permission given.
     */
    public static UsbDevice attachScale(Context context) {
        UsbDevice scale = usbDevice("/dev/bus/usb/001/002", 5840, 2174, "Toledo", "Prix Scale",
                UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(scale, true);
        return scale;
    }

    /**
     * A USB printer: one printer-class interface, permission given.
     */
    public static UsbDevice attachPrinter(Context context) {
        UsbDevice printer = usbDevice("/dev/bus/usb/001/003", 0x0416, 0x5011, "Acme", "Printer", UsbConstants.USB_CLASS_PRINTER);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        return printer;
    }

    /**
     * Installs the XCheng printer service app and answers its bind with the stand-in.
     */
    public static void installXCheng(Application app) {
        Intent intent = new Intent(XChengPrinterService.ACTION).setPackage(XChengPrinterService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, XChengPrinterService.COMPONENT,
                new XChengPrinterService().onBind(intent));
        PackageInfo info = new PackageInfo();
        info.packageName = XChengPrinterService.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
