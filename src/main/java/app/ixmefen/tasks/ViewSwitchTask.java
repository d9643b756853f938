package app.ixmefen.tasks;

import android.view.View;

import androidx.appcompat.widget.k_2;

import br.com.torvelio.ixmefen.activities.MainActivity;

/**
 * Mode 0 shows the loading view; any other mode brings back the web view and connects.
 */
public final class ViewSwitchTask implements Runnable {
    public final int mode;
    public final k_2 holder;

    public ViewSwitchTask(k_2 holder, int i) {
        this.mode = i;
        this.holder = holder;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        k_2 holder = this.holder;
        switch (mode) {
            case 0:
                ((MainActivity) holder.c).webViewContainer.setVisibility(View.GONE);
                ((MainActivity) holder.c).progressBar.setVisibility(View.VISIBLE);
                return;
            default:
                ((MainActivity) holder.c).progressBar.setVisibility(View.GONE);
                MainActivity mainActivity = (MainActivity) holder.c;
                mainActivity.webViewContainer.setVisibility(View.VISIBLE);
                // holder.b is cast to String; any other type throws ClassCastException here.
                mainActivity.connectToServer((String) holder.b);
                return;
        }
    }
}
