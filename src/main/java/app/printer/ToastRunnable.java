/*
 * Shows a short toast on the main thread for InitTask's scale result: kind 0 reports a connected
 * scale and any other kind reports that no scale was found. The context comes from the owning
 * task's settings.
 */
package app.printer;

import android.content.Context;
import android.widget.Toast;

import br.com.torvelio.ixmefen.R;

public final class ToastRunnable implements Runnable {
    public final InitTask owner;
    public final int kind;

    public ToastRunnable(InitTask initTask, int kind) {
        this.kind = kind;
        this.owner = initTask;
    }

    public void run() {
        int kind = this.kind;
        InitTask owner = this.owner;
        if (kind != 0) {
            Context context = owner.settings.context;
            Toast.makeText(context, context.getString(R.string.stNoScalesFound), Toast.LENGTH_SHORT).show();
            return;
        }
        Context context = owner.settings.context;
        Toast.makeText(context, context.getString(R.string.stConnectedToScale), Toast.LENGTH_SHORT).show();
    }
}
