/*
 * Sends the activity to SetupActivity once HardwareService no longer reports a pending USB
 * permission or the deadline has passed, re-posting itself on the given handler every 500 ms until
 * then.
 */
package app.ixmefen.tasks;

import android.content.Intent;
import android.os.Handler;

import br.com.torvelio.ixmefen.activities.MainActivity;
import br.com.torvelio.ixmefen.activities.SetupActivity;
import br.com.torvelio.ixmefen.services.HardwareService;

public final class SetupRedirectTask implements Runnable {
    public final MainActivity activity;
    /**
     * An absolute time in epoch milliseconds, compared with System.currentTimeMillis.
     */
    public final long deadline;
    public final boolean showError;
    public final Handler handler;

    public SetupRedirectTask(MainActivity mainActivity, long deadline, boolean showError, Handler handler) {
        this.activity = mainActivity;
        this.deadline = deadline;
        this.showError = showError;
        this.handler = handler;
    }

    @Override
    public final void run() {
        boolean permissionPending = HardwareService.usbPermissionPending;
        long deadline = this.deadline;
        MainActivity owner = this.activity;
        // Keep polling while the hardware service is still busy, up to the deadline
        if (permissionPending && System.currentTimeMillis() <= deadline) {
            this.handler.postDelayed(this, 500L);
            return;
        }
        // Dereferences owner, so a null activity fails with a NullPointerException before the
        // Intent is built.
        owner.getClass();
        Intent intent = new Intent(owner, SetupActivity.class);
        // When showError is set, the extra "Error" is added with the value "1".
        if (this.showError) {
            intent.putExtra("Error", "1");
        }
        owner.startActivity(intent);
    }
}
