package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * In-process broadcast hub between the app and its hardware service. sendBroadcast queues the
 * intent for every receiver whose filter matches; the queue is delivered by sendPendingBroadcasts
 * on the calling thread, or later on the main thread.
 */
public final class BroadcastManager {
    public static BroadcastManager instance;

    public final Context context;
    public final Handler mainHandler;
    public final HashMap<BroadcastReceiver, IntentFilter> receivers = new HashMap<>();
    public final ArrayList<Map.Entry<Intent, ArrayList<BroadcastReceiver>>> pending = new ArrayList<>();

    public BroadcastManager(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized BroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.put(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /**
     * Queues the intent for the receivers it matches and tells whether there was any.
     */
    public boolean sendBroadcast(Intent intent) {
        ArrayList<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                        intent.getCategories(), "BroadcastManager") >= 0) {
                    matched.add(entry.getKey());
                }
            }
            if (matched.isEmpty()) {
                return false;
            }
            pending.add(new HashMap.SimpleEntry<>(intent, matched));
        }
        mainHandler.post(new PendingRunnable(this));
        return true;
    }

    /**
     * Delivers the queue until it is empty, so broadcasts sent by a receiver meanwhile are
     * delivered too.
     */
    public void sendPendingBroadcasts() {
        while (true) {
            ArrayList<Map.Entry<Intent, ArrayList<BroadcastReceiver>>> batch;
            synchronized (receivers) {
                if (pending.isEmpty()) {
                    return;
                }
                batch = new ArrayList<>(pending);
                pending.clear();
            }
            for (Map.Entry<Intent, ArrayList<BroadcastReceiver>> entry : batch) {
                for (BroadcastReceiver receiver : entry.getValue()) {
                    receiver.onReceive(context, entry.getKey());
                }
            }
        }
    }
}
