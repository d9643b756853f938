package br.com.torvelio.ixmefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.json.JSONObject;

import app.printer.AppSettings;
import backend.BackendServer;
import app.printer.PrinterHelper;
import br.com.torvelio.ixmefen.activities.MainActivity;
import br.com.torvelio.ixmefen.activities.SetupActivity;
import br.com.torvelio.ixmefen.services.HardwareService;
import broadcast.BroadcastManager;

/**
 * Does Android's part for the app under Robolectric and no more: answers the permission dialogs,
 * the all-files settings screen and the Bluetooth enable request as a user who allows them, and
 * creates and starts the services and activities the app asks Android to start.
 */
public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    public final IdentityHashMap<Object, Boolean> answered = new IdentityHashMap<>();
    public ServiceController<HardwareService> service;
    public int serviceStarts;
    public long lastPump = System.currentTimeMillis();

    public AndroidHost() {
        // Statics live as long as the JVM: every run starts from a fresh app.
        AppSettings.instance = null;
        BroadcastManager.instance = null;
        PrinterHelper.instance = null;
        MainActivity.instance = null;
        HardwareService.usbPermissionPending = false;
        // The phone's shared storage.
        ShadowEnvironment.addExternalDir("emulated");
        // A fresh install has no all-files access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    /**
     * The settings a finished setup leaves: server, ids, logo, permissions asked.
     */
    public void loggedIn(String url) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendServer.DEFAULT_DATA)), StandardCharsets.UTF_8));
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("br.com.torvelio.ixmefen.LOGO", data.getString("image"))
                .putString("br.com.torvelio.ixmefen.ID", url)
                .putInt("br.com.torvelio.ixmefen.USER_ID", 7)
                .putInt("br.com.torvelio.ixmefen.ENTERPRISE", 3)
                .putBoolean("br.com.torvelio.ixmefen.PERMISSIONS_CHECKED", true)
                .commit();
    }

    /**
     * The backend stand-in's data file with one change, for a run that needs other data.
     */
    public interface DataChange {
        void apply(JSONObject data) throws Exception;
    }

    public static String backendData(DataChange change) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendServer.DEFAULT_DATA)), StandardCharsets.UTF_8));
        change.apply(data);
        Path file = Files.createTempFile("backend", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    public MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.add(controller.get());
        return controller.get();
    }

    /**
     * One round of Android's part, then the main looper runs what is due.
     */
    public void pump() {
        for (Activity activity : new ArrayList<>(activities)) {
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && !answered.containsKey(request)) {
                answered.put(request, true);
                // The dialog is closed, so the activity may ask again.
                ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    // All-files access has no dialog: only its settings screen gives it.
                    if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(request.requestedPermissions[i])) {
                        results[i] = PackageManager.PERMISSION_DENIED;
                    } else {
                        shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                    }
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
                    // The permission dialog, answered above.
                    continue;
                }
                if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(forResult.intent.getAction())) {
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                } else {
                    // The all-files access screen: the user allows it.
                    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                }
                shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null);
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(HardwareService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(HardwareService.class, started).create();
                }
                service.startCommand(0, ++serviceStarts);
            }
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() == null) {
                continue;
            }
            String name = started.getComponent().getClassName();
            if (name.equals(SetupActivity.class.getName())) {
                activities.add(Robolectric.buildActivity(SetupActivity.class, started).setup().get());
            } else if (name.equals(MainActivity.class.getName())) {
                activities.add(Robolectric.buildActivity(MainActivity.class, started).setup().get());
            }
        }
        // The main looper's clock follows real time, so delayed posts come due as on a phone.
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump));
        lastPump = now;
    }

    /**
     * Pumps for the given time, or until the condition holds.
     */
    public boolean pumpUntil(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T last(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i))) {
                return (T) activities.get(i);
            }
        }
        return null;
    }

    /**
     * The HTML the newest MainActivity's WebView was last given, or null.
     */
    public String page() {
        MainActivity main = last(MainActivity.class);
        WebView webView = main == null ? null : main.webView;
        ShadowWebView.LoadData data = webView == null ? null : shadowOf(webView).getLastLoadData();
        return data == null ? null : data.data;
    }

    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }
}
