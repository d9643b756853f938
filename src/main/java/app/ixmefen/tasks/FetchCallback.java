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

/**
 * One callback type serves several fetches, and kind selects the branch in both onCancel and
 * onResult. Kinds 0, 2, 3, 4 and 5 have their own branches. Any other value takes the default
 * branch.
 */
public final class FetchCallback implements BackendCallback, SerialStateHolder {

    public final MainActivity activity;
    public final int kind;

    public FetchCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel() {
        // Kind 5 clears ordersPending, kind 3 clears configsPending, and the default clears
        // productsPending. Kinds 0, 2 and 4 leave every flag untouched.
        switch (kind) {
            case 0:
                AppUtils.logInfo(activity, "MainActivity", "Error while fetching HTML content.");
                return;
            case 5:
                AppUtils.logInfo(activity, "MainActivity", "Error while fetching orders.");
                activity.ordersPending = false;
                return;
            case 3:
                activity.configsPending = false;
                return;
            case 4:
                return;
            case 2:
                return;
            default:
                AppUtils.logInfo(activity, "MainActivity", "Error while fetching products.");
                activity.productsPending = false;
                return;
        }
    }

    @Override
    public final void onResult(Object result) {
        // Stays true unless kind 3 reads an orderCode39 value other than 1.
        boolean orderCode39 = true;
        MainActivity localMainActivity = this.activity;
        switch (kind) {
            case 5:
            if (result != null) {
                AppSettings.getInstance(localMainActivity).orders = (ArrayList) result;
                AppUtils.logInfo(localMainActivity, "MainActivity", "Finished fetching orders.");
            } else {
                AppUtils.logInfo(localMainActivity, "MainActivity", "Error while fetching orders.");
            }
            // Cleared whether or not a list arrived.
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
                    localMainActivity.fetchOrders();
                    try {
                        // Runs on the UI thread after fetchOrders has been called.
                        localMainActivity.runOnUiThread(new androidx.activity.UiRunnable(8, this));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            return;
            case 3:
            if (result != null) {
                ContentValues values = (ContentValues) result;
                // Every setting goes to both the editor and AppSettings. The editor is applied
                // only once, after all keys are written.
                SharedPreferences.Editor editor = localMainActivity.prefs.edit();
                Integer value = values.getAsInteger("mode");
                editor.putInt("br.com.torvelio.ixmefen.MODE", value);
                AppSettings.getInstance(localMainActivity).mode = value;
                value = values.getAsInteger("printLogo");
                editor.putInt("br.com.torvelio.ixmefen.PRINT_LOGO", value);
                AppSettings.getInstance(localMainActivity).printLogo = value;
                value = values.getAsInteger("printContent");
                editor.putInt("br.com.torvelio.ixmefen.PRINT_CONTENT", value);
                AppSettings.getInstance(localMainActivity).printContent = value;
                value = values.getAsInteger("printEAN");
                editor.putInt("br.com.torvelio.ixmefen.PRINT_EAN", value);
                AppSettings.getInstance(localMainActivity).printEan = value;
                value = values.getAsInteger("barCodeOk");
                editor.putInt("br.com.torvelio.ixmefen.BARCODE_OK", value);
                AppSettings.getInstance(localMainActivity).barcodeOk = value;
                value = values.getAsInteger("printLineChars");
                editor.putInt("br.com.torvelio.ixmefen.PRINT_LINE_CHARS", value);
                AppSettings.getInstance(localMainActivity).printLineChars = value;
                double maxValue = values.getAsDouble("maxValue");
                // Preferences keep maxValue as a float, so precision beyond float is lost there.
                // AppSettings keeps the double.
                editor.putFloat("br.com.torvelio.ixmefen.MAX_VALUE", (float) maxValue);
                // Zero or negative values still reach preferences, but they leave the in-memory
                // maxValue unchanged.
                if (maxValue > 0) {
                    AppSettings.getInstance(localMainActivity).maxValue = maxValue;
                }
                String text = values.getAsString("productCode");
                editor.putString("br.com.torvelio.ixmefen.PRODUCT_CODE", text);
                AppSettings.getInstance(localMainActivity).productCode = text;
                text = values.getAsString("productOverride");
                editor.putString("br.com.torvelio.ixmefen.PRODUCT_OVERRIDE", text);
                AppSettings.getInstance(localMainActivity).productOverride = text;
                value = values.getAsInteger("productType");
                editor.putInt("br.com.torvelio.ixmefen.PRODUCT_TYPE", value);
                AppSettings.getInstance(localMainActivity).productType = value;
                value = values.getAsInteger("productOverrideType");
                editor.putInt("br.com.torvelio.ixmefen.PRODUCT_OVERRIDE_TYPE", value);
                AppSettings.getInstance(localMainActivity).productOverrideType = value;
                value = values.getAsInteger("orderCode39");
                // The flag is true only when the value is exactly 1.
                if (value != 1) {
                    orderCode39 = false;
                }
                editor.putBoolean("br.com.torvelio.ixmefen.ORDER_CODE_39", orderCode39);
                AppSettings.getInstance(localMainActivity).orderCode39 = orderCode39;
                editor.apply();
            }
            // Cleared even when no values arrived.
            localMainActivity.configsPending = false;
            return;
            case 2:
            if (result != null) {
                int status = ((Integer) result).intValue();
                // Anything other than 1, including a null result, opens setup. Only 1 starts
                // OrderFlowTask kind 3 on a new thread.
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
                AppSettings.getInstance(localMainActivity).contentFiles = (ArrayList) result;

                MainActivity.showDefaultScreen(localMainActivity);

                int productType = AppSettings.getInstance(localMainActivity).productType;
                int productOverrideType = AppSettings.getInstance(localMainActivity).productOverrideType;
                // At most one toast is shown. When both types are 0, productType is reported and
                // productOverrideType is not.
                if (productType == 0 || productOverrideType == 0) {
                    if (productType == 0) {
                        Toast.makeText(localMainActivity, localMainActivity.getString(R.string.stProductNotKg), Toast.LENGTH_LONG).show();
                        AppUtils.logInfo(localMainActivity, "MainActivity", "The configured ProductCode is not of type KG.");
                    } else {
                        Toast.makeText(localMainActivity, localMainActivity.getString(R.string.stProductOverrideNotKg), Toast.LENGTH_LONG).show();
                        AppUtils.logInfo(localMainActivity, "MainActivity", "The configured ProductOverride is not of type KG.");
                    }
                }
                AppUtils.logInfo(localMainActivity, "MainActivity", "Finished fetching HTML content.");
                return;
            }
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
        // A refresh restarts the settings init thread.
        AppSettings.getInstance(activity).startInitThread();
    }
}
