package app.ixmefen.tasks;

import android.content.Context;
import android.widget.Toast;

import br.com.torvelio.ixmefen.R;
import br.com.torvelio.ixmefen.activities.MainActivity;

import util.AppUtils;

public final class OrdersRunnable implements Runnable {

    public final int action;
    public final OrderFlowTask owner;

    public OrdersRunnable(OrderFlowTask task, int value) {
        this.action = value;
        this.owner = task;
    }

    @Override
    public final void run() {
        int action = this.action;
        OrderFlowTask owner = this.owner;
        // Action 0 reports that no orders are available. Action 1 and any other value both show
        // the default screen.
        switch(action) {
            case 1:
            MainActivity.showDefaultScreen(owner.activity);
            return;
            case 0:
            Context context;
            Toast localToast;
            context = owner.activity;
            localToast = Toast.makeText(context, context.getString(R.string.stNoOrdersAvailable), Toast.LENGTH_SHORT);
            localToast.show();
            AppUtils.logInfo(owner.activity, "MainActivity", "No orders available.");
            return;
            default:
            MainActivity.showDefaultScreen(owner.activity);
            return;
        }
    }
}
