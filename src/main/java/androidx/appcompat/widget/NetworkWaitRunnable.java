package androidx.appcompat.widget;

import br.com.torvelio.ixmefen.activities.MainActivity;

import app.ixmefen.tasks.ViewSwitchTask;
import util.AppUtils;

/**
 * Kind 4, off the main thread: shows the loading view, waits until the network is back, then
 * restores the web view and connects to the server at url.
 */
public final class NetworkWaitRunnable implements Runnable {
    public final int kind;
    public final String url;
    public final MainActivity activity;

    public NetworkWaitRunnable(MainActivity activity, int kind, String url) {
        this.activity = activity;
        this.kind = kind;
        this.url = url;
    }

    @Override
    public final void run() {
        if (kind != 4) {
            return;
        }
        activity.runOnUiThread(new ViewSwitchTask(this, 0));
        AppUtils.log(activity, "MainActivity", "Waiting for network.");
        while (!AppUtils.isNetworkAvailable(activity)) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
        activity.runOnUiThread(new ViewSwitchTask(this, 1));
    }
}
