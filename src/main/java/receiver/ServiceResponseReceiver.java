package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.printer.HardwareServiceClient;

/**
 * Kind 1 takes the hardware service's "RESPONSE" to the waiting client's command.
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
        // Every waiting client receives every reply: each keeps the reply to its own command.
        if (kind == 1 && client.payload.equals(intent.getStringExtra("COMMAND"))) {
            String response = intent.getStringExtra("RESPONSE");
            client.response = response != null ? response : "";
        }
    }
}
