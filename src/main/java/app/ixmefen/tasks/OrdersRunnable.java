/*
 * A runnable that does a UI step for an OrderFlowTask, using that task's activity. The action code
 * set at construction chooses between a no-orders notice and a return to the default screen.
 */
package app.ixmefen.tasks;

import android.content.Context;
import android.widget.Toast;

import br.com.torvelio.ixmefen.R;
import br.com.torvelio.ixmefen.activities.MainActivity;

import util.AppUtils;

public final class OrdersRunnable implements Runnable {

    public final int action;
    public final OrderFlowTask owner;

    public OrdersRunnable(OrderFlowTask owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int action = this.action;
        OrderFlowTask owner = this.owner;
        switch(action) {
            // Action 1 and any unmatched action, such as 2, take the same path; only action 0
            // shows the toast.
            case 1:
            MainActivity.showDefaultScreen(owner.activity);
            return;
            case 0:
            Context context = owner.activity;
            Toast.makeText(context, context.getString(R.string.stNoOrdersAvailable), Toast.LENGTH_SHORT).show();
            // The log entry follows the toast and uses the same MainActivity tag as the fetch
            // callbacks.
            AppUtils.logInfo(owner.activity, "MainActivity", "No orders available.");
            return;
            default:
            MainActivity.showDefaultScreen(owner.activity);
            return;
        }
    }
}
