package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.printer.HardwareServiceClient;

/**
 * Kind 1 takes the hardware service's "RESPONSE" for the waiting client.
 */
public final class ServiceResponseReceiver extends BroadcastReceiver {
    public final int kind;
    public final HardwareServiceClient client;

    public ServiceResponseReceiver(int kind, HardwareServiceClient client) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (kind == 1) {
            String response = intent.getStringExtra("RESPONSE");
            client.response = response != null ? response : "";
        }
    }
}
