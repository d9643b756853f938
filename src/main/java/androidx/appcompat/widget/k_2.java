package androidx.appcompat.widget;

import br.com.torvelio.ixmefen.activities.MainActivity;

import app.ixmefen.tasks.ViewSwitchTask;
import util.AppUtils;

/**
 * Kind 4, off the main thread: shows the loading view, waits until the network is back, then
 * restores the web view and connects to the server at b.
 */
public final class k_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public k_2(MainActivity activity, int kind, String url) {
        this.c = activity;
        this.a = kind;
        this.b = url;
    }

    @Override
    public final void run() {
        if (a != 4) {
            return;
        }
        MainActivity activity = (MainActivity) c;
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
