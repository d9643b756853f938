package app.printer;

import android.content.Context;
import android.widget.Toast;

import br.com.torvelio.ixmefen.R;

public final class ToastRunnable implements Runnable {
    public final InitTask owner;
    public final int kind;

    public ToastRunnable(InitTask owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public void run() {
        if (kind != 0) {
            Context context = owner.settings.context;
            Toast.makeText(context, context.getString(R.string.stNoScalesFound), Toast.LENGTH_SHORT).show();
            return;
        }
        Context context = owner.settings.context;
        Toast.makeText(context, context.getString(R.string.stConnectedToScale), Toast.LENGTH_SHORT).show();
    }
}
