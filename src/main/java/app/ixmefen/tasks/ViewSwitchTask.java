/*
 * Switches the holder's activity between a loading spinner and its web view container. Mode 0
 * shows the spinner, and any other mode shows the web view and connects to the holder's url.
 */
package app.ixmefen.tasks;

import android.view.View;

import androidx.appcompat.widget.NetworkWaitRunnable;

import br.com.torvelio.ixmefen.activities.MainActivity;

public final class ViewSwitchTask implements Runnable {
    public final int mode;
    public final NetworkWaitRunnable holder;

    public ViewSwitchTask(NetworkWaitRunnable holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                holder.activity.webViewContainer.setVisibility(View.GONE);
                holder.activity.progressBar.setVisibility(View.VISIBLE);
                return;
            default:
                holder.activity.progressBar.setVisibility(View.GONE);
                MainActivity mainActivity = holder.activity;
                mainActivity.webViewContainer.setVisibility(View.VISIBLE);
                // The connection starts only after the spinner is hidden and the container is
                // visible again.
                mainActivity.connectToServer(holder.url);
                return;
        }
    }
}
