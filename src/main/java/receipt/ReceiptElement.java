package receipt;

import android.content.Context;

import androidx.appcompat.widget.ServicePrinter;

import java.io.IOException;

import printer.Connection;
import util.AppUtils;

/**
 * A piece of a parsed receipt line for a Connection target. This base holds bytes sent as they
 * are (image, barcode, cut); TextElement is a text run.
 */
public class ReceiptElement {
    private final byte[] bytes;
    private String text = "";
    private byte[] bold = Connection.BOLD_OFF;
    private byte[] underline = Connection.UNDERLINE_OFF;

    public ReceiptElement(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getBold() {
        return bold;
    }

    public void setBold(byte[] bold) {
        this.bold = bold;
    }

    public byte[] getUnderline() {
        return underline;
    }

    public void setUnderline(byte[] underline) {
        this.underline = underline;
    }

    public void print(Connection printer) {
        send(printer, bytes);
    }

    /** Sends through the service when it is bound; otherwise, or on failure, logs and drops. */
    protected static void send(Connection printer, byte[] data) {
        ServicePrinter device = printer.printer;
        Context context = device.context;
        if (!device.isConnected()) {
            AppUtils.log(context, "XChengConnection", "Printer service not connected, line dropped.");
            return;
        }
        try {
            device.send(data);
        } catch (IOException e) {
            AppUtils.logError(context, "XChengConnection", e.getMessage(), e.getStackTrace());
        }
    }
}
