/*
 * Receives broadcasts for the hardware service in one of three roles, chosen by mode. It can relay
 * text commands to the service and broadcast the reply, handle the USB printer permission answer,
 * or handle the USB scale permission answer. The permission paths clear the service's static
 * pending-permission flag and update service state that the print and scale code read.
 */
package app.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import br.com.torvelio.ixmefen.services.HardwareService;

import broadcast.BroadcastManager;

import util.AppUtils;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    // 0: service commands, 1: printer permission, otherwise scale permission
    public final int mode;
    public final HardwareService service;

    public UsbPermissionReceiver(HardwareService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
            switch (mode) {
            case 0:
                String command = intent.getStringExtra("COMMAND");
                AppUtils.log(context, String.format("New service intent received with %s.", command));

                Intent response = new Intent("SERVICE_RESPONSE");
                // The reply repeats the command under COMMAND so listeners of SERVICE_RESPONSE can
                // match it to the request.
                response.putExtra("RESPONSE", HardwareService.handleCommand(service, command));
                response.putExtra("COMMAND", command);
                BroadcastManager.getInstance(service).sendBroadcast(response);
                break;

            case 1:
                // The flag is cleared for any intent that reaches this mode, even one whose action
                // does not match below.
                HardwareService.usbPermissionPending = false;
                if ("br.com.torvelio.ixmefen.USB_PRINTER_PERMISSION".equals(intent.getAction())) {
                    synchronized (this) {
                        UsbManager usb = (UsbManager) service.getSystemService(Context.USB_SERVICE);
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // Data stored by the print thread is printed only when permission was
                        // granted and both the USB manager and the device are present.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            AppUtils.log(service, "USB printer permission granted. Printing...");
                            if (usb != null && device != null) {
                                service.printPendingData();
                            }
                        }
                        // The printer receiver is unregistered after every matching answer,
                        // granted or not, so it hears no later answers unless it is registered
                        // again.
                        service.unregisterReceiver(service.printerPermissionReceiver);
                    }
                }
                break;
            default:
                handleScalePermission(intent);
        }
    }

    private void handleScalePermission(Intent intent) {
        if ("br.com.torvelio.ixmefen.USB_SCALE_PERMISSION".equals(intent.getAction())) {
            synchronized (service.scaleManager) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                UsbDevice device;

                // API 33 and later use the typed getParcelableExtra overload; older versions use
                // the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }

                if (granted && device != null) {
                    AppUtils.log(service, "Scale permission granted. Connecting...");
                    try {
                        service.scaleManager.connect(device);
                        // scaleReady becomes true only after connect returns without an exception.
                        service.scaleReady = true;
                    } catch (Exception ex) {
                        service.scaleReady = false;
                        AppUtils.logError(service, "HardwareService", ex.getMessage(), ex.getStackTrace());
                    }
                } else {
                    AppUtils.log(service, "Scale permission denied.");
                    service.scaleReady = false;
                }

                HardwareService.usbPermissionPending = false;
                // Counting down in both outcomes releases any thread waiting on the scale latch;
                // an intent with a different action never gets here, so the latch stays untouched.
                service.scaleLatch.countDown();
            }
        }
    }
}
