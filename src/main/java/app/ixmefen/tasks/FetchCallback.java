/*
 * Handles the results of backend fetches for MainActivity, with kind naming the fetch: 0 content
 * files, 2 a status check, 3 configuration, 4 an order reply, 5 the order list, and anything else
 * products. onResult stores results in the AppSettings singleton (configuration also goes to
 * SharedPreferences) and clears the activity's matching pending flag. onCancel logs and clears
 * flags without storing anything. refresh restarts the AppSettings init thread.
 */
package app.ixmefen.tasks;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.widget.Toast;

import br.com.torvelio.ixmefen.R;
import br.com.torvelio.ixmefen.activities.MainActivity;

import app.hardware.SerialStateHolder;
import app.printer.AppSettings;
import app.printer.BackendCallback;
import app.printer.FetchResult;
import util.AppUtils;

import java.util.ArrayList;

public final class FetchCallback implements BackendCallback, SerialStateHolder {

    public final MainActivity activity;
    /**
     * Fixed at construction and used to pick the branch in both onCancel and onResult, so one
     * instance serves one fetch type.
     */
    public final int kind;

    public FetchCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel() {
        // Kind 5 clears ordersPending, kind 3 clears configsPending, and the default clears
        // productsPending. Kinds 0, 2 and 4 leave every flag untouched.
        int action = this.kind;
        MainActivity localMainActivity = this.activity;
        switch (action) {
            case 0:
                AppUtils.logInfo(localMainActivity, "MainActivity", "Error while fetching HTML content.");
                return;
            case 5:
                AppUtils.logInfo(localMainActivity, "MainActivity", "Error while fetching orders.");
                localMainActivity.ordersPending = false;
                return;
            // Kind 3 clears its flag silently, with no log line, unlike kinds 5 and the default.
            case 3:
                localMainActivity.configsPending = false;
                return;
            case 4:
                return;
            case 2:
                return;
            default:
                AppUtils.logInfo(localMainActivity, "MainActivity", "Error while fetching products.");
                localMainActivity.productsPending = false;
                return;
        }
    }

    @Override
    public final void onResult(Object result) {
        Toast toast;
        // Starts true and is only set false by kind 3 when the stored orderCode39 value is not 1.
        boolean orderCode39 = true;
        MainActivity localMainActivity = this.activity;
        switch (kind) {
            case 5:
            if (result != null) {
                // The result must be an ArrayList; any other type throws ClassCastException before
                // ordersPending is cleared.
                AppSettings.getInstance(localMainActivity).orders = (ArrayList) result;
                AppUtils.logInfo(localMainActivity, "MainActivity", "Finished fetching orders.");
            } else {
                AppUtils.logInfo(localMainActivity, "MainActivity", "Error while fetching orders.");
            }
            // Cleared for both a list and a null result, so another orders fetch can start.
            localMainActivity.ordersPending = false;
            return;
            case 4:
            if (result != null) {
                FetchResult reply = (FetchResult) result;
                int status = reply.status;
                // A positive status shows the message row and replaces orders only with a
                // non-empty list, so an empty result keeps the previous list. Status -3 refetches
                // orders. Zero, -1, -2 and values below -3 do nothing.
                if (status > 0) {
                    // A failing script call, or a missing WebView, is caught here so the orders
                    // update below still runs.
                    try {
                        AppUtils.logInfo(localMainActivity, "MainActivity", "Remove the plate from the scale.");

                        String jsMessage = "document.getElementById(\"message\").style.display = \"table-row\";";
                        localMainActivity.webView.evaluateJavascript(jsMessage, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ArrayList list = reply.items;
                    if (list != null && list.size() > 0) {
                        AppSettings.getInstance(localMainActivity).orders = list;
                    }
                } else if (status == -3) {
                    // The UI runnable is posted only after fetchOrders returns; a failure while
                    // posting it is printed and otherwise ignored.
                    localMainActivity.fetchOrders();
                    try {
                        localMainActivity.runOnUiThread(new androidx.activity.UiRunnable(8, this));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // Kind 4 touches no pending flag, whatever the status.
            return;
            case 3:
            if (result != null) {
                // getAsInteger and getAsDouble return null for a missing or unconvertible key.
                // Unboxing that null in putInt or putFloat throws, which skips apply and leaves
                // configsPending true.
                ContentValues values = (ContentValues) result;
                SharedPreferences prefs = localMainActivity.prefs;
                // Preference edits are batched and only written by apply at the end. The
                // AppSettings fields, however, are updated one by one, so a throw partway through
                // leaves the earlier fields changed in memory only.
                SharedPreferences.Editor edit = prefs.edit();
                Integer valueOf;
                valueOf = values.getAsInteger("mode");
                String key = "br.com.torvelio.ixmefen.MODE";
                edit.putInt(key, valueOf);
                AppSettings.getInstance(localMainActivity).mode = valueOf;
                valueOf = values.getAsInteger("printLogo");
                key = "br.com.torvelio.ixmefen.PRINT_LOGO";
                edit.putInt(key, valueOf);
                AppSettings.getInstance(localMainActivity).printLogo = valueOf;
                valueOf = values.getAsInteger("printContent");
                key = "br.com.torvelio.ixmefen.PRINT_CONTENT";
                edit.putInt(key, valueOf);
                AppSettings.getInstance(localMainActivity).printContent = valueOf;
                valueOf = values.getAsInteger("printEAN");
                key = "br.com.torvelio.ixmefen.PRINT_EAN";
                edit.putInt(key, valueOf);
                AppSettings.getInstance(localMainActivity).printEan = valueOf;
                valueOf = values.getAsInteger("barCodeOk");
                key = "br.com.torvelio.ixmefen.BARCODE_OK";
                edit.putInt(key, valueOf);
                AppSettings.getInstance(localMainActivity).barcodeOk = valueOf;
                valueOf = values.getAsInteger("printLineChars");
                key = "br.com.torvelio.ixmefen.PRINT_LINE_CHARS";
                edit.putInt(key, valueOf);
                AppSettings.getInstance(localMainActivity).printLineChars = valueOf;
                double max_value;
                max_value = values.getAsDouble("maxValue");
                key = "br.com.torvelio.ixmefen.MAX_VALUE";
                // The value is persisted even when it is zero or negative, but AppSettings only
                // takes a positive one. For example, 0 stores 0f in preferences while the
                // in-memory maxValue keeps its previous value.
                edit.putFloat(key, (float) max_value);
                if (max_value > 0) {
                    AppSettings.getInstance(localMainActivity).maxValue = max_value;
                }
                String string;
                string = values.getAsString("productCode");
                key = "br.com.torvelio.ixmefen.PRODUCT_CODE";
                edit.putString(key, string);
                AppSettings.getInstance(localMainActivity).productCode = string;
                string = values.getAsString("productOverride");
                key = "br.com.torvelio.ixmefen.PRODUCT_OVERRIDE";
                edit.putString(key, string);
                AppSettings.getInstance(localMainActivity).productOverride = string;
                valueOf = values.getAsInteger("productType");
                key = "br.com.torvelio.ixmefen.PRODUCT_TYPE";
                edit.putInt(key, valueOf);
                AppSettings.getInstance(localMainActivity).productType = valueOf;
                valueOf = values.getAsInteger("productOverrideType");
                key = "br.com.torvelio.ixmefen.PRODUCT_OVERRIDE_TYPE";
                edit.putInt(key, valueOf);
                AppSettings.getInstance(localMainActivity).productOverrideType = valueOf;
                valueOf = values.getAsInteger("orderCode39");
                // The comparison unboxes valueOf, so any value other than 1, such as 0 or 2,
                // stores false.
                if (valueOf != 1) {
                    orderCode39 = false;
                }
                key = "br.com.torvelio.ixmefen.ORDER_CODE_39";
                edit.putBoolean(key, orderCode39);
                AppSettings.getInstance(localMainActivity).orderCode39 = orderCode39;
                // apply commits the batch asynchronously and reports no error to this code.
                edit.apply();
            }
            // Cleared even for a null result, in which case no settings change.
            localMainActivity.configsPending = false;
            return;
            case 2:
            if (result != null) {
                // Status 1 starts an OrderFlowTask with action 3 on a new thread. Any other
                // status, or a null result, opens setup with true instead.
                int status = ((Integer) result).intValue();
                if (status != 1) {
                    localMainActivity.openSetup(true);
                } else {
                    new Thread(new OrderFlowTask(localMainActivity, 3)).start();
                }
            } else {
                localMainActivity.openSetup(true);
            }
            return;
            case 0:
            if (result != null) {
                // The content files are stored before the default screen is shown, so the screen
                // can read them.
                AppSettings.getInstance(localMainActivity).contentFiles = (ArrayList) result;

                MainActivity.showDefaultScreen(localMainActivity);

                int productType = AppSettings.getInstance(localMainActivity).productType;
                int productOverrideType = AppSettings.getInstance(localMainActivity).productOverrideType;
                // productType is checked first, so when both types are 0 only the product warning
                // appears. Example: productType 1 with productOverrideType 0 shows the override
                // warning.
                if (productType == 0 || productOverrideType == 0) {
                    if (productType == 0) {
                        MainActivity activity = localMainActivity;
                        toast = Toast.makeText(activity, activity.getString(R.string.stProductNotKg), Toast.LENGTH_LONG);
                        toast.show();
                        AppUtils.logInfo(localMainActivity, "MainActivity", "The configured ProductCode is not of type KG.");
                    } else {
                        MainActivity activity = localMainActivity;
                        toast = Toast.makeText(activity, activity.getString(R.string.stProductOverrideNotKg), Toast.LENGTH_LONG);
                        toast.show();
                        AppUtils.logInfo(localMainActivity, "MainActivity", "The configured ProductOverride is not of type KG.");
                    }
                }
                // Logged even after a type warning, since the warnings don't stop the flow.
                AppUtils.logInfo(localMainActivity, "MainActivity", "Finished fetching HTML content.");
                return;
            }
            // A null result only logs; kind 0 has no pending flag to clear.
            AppUtils.logInfo(localMainActivity, "MainActivity", "Error while fetching HTML content.");
            return;
            // Any other kind stores the list as products. productsPending is cleared whether or
            // not a list arrived.
            default:
            if (result != null) {
                AppSettings.getInstance(localMainActivity).products = (ArrayList) result;
                AppUtils.logInfo(localMainActivity, "MainActivity", "Finished fetching products.");
            } else {
                AppUtils.logInfo(localMainActivity, "MainActivity", "Error while fetching products.");
            }
            localMainActivity.productsPending = false;
        }
    }

    @Override
    public final void refresh() {
        // Ignores kind, so every instance restarts the same init thread.
        AppSettings.getInstance(activity).startInitThread();
    }
}
