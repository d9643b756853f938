/*
 * Keeps the context and text captured when showMessage posts it, and shows them as a short toast
 * once the main thread runs it.
 */
package util;

import android.content.Context;
import android.widget.Toast;

/**
 * The toast AppUtils.showMessage posts to the main thread.
 */
public final class MessageRunnable implements Runnable {
    public final Context context;
    public final String message;

    public MessageRunnable(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
