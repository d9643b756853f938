/*
 * Runs one of three jobs for the main activity, chosen by mode. Mode 0 is a repeating scale poll.
 * It reads a weight through the hardware client. When the weight goes from zero to positive, it
 * prices the configured product and either adds it to the first free order or holds it as a
 * pending product on a timer screen. Modes 1 and 2 restore the default screen, and any other mode
 * loads configs, content, orders and products in sequence, blocking on the activity's pending
 * flags. The activity's pendingWeight and pendingProduct carry state from one poll to the next.
 */
package app.ixmefen.tasks;

import android.content.Context;

import br.com.torvelio.ixmefen.activities.MainActivity;

import app.printer.AppSettings;
import app.printer.BackendRequestTask;
import app.printer.HardwareServiceClient;
import app.printer.NamedBytes;
import app.printer.Order;
import app.printer.PendingOrder;
import app.printer.PrinterHelper;
import app.printer.ProductItem;
import app.printer.RequestParam;
import util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A Runnable, so one instance can be posted again and again to the activity's uiHandler; mode is
 * fixed at construction.
 */
public final class OrderFlowTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public OrderFlowTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                // Mode 0 needs a scale id, a product code and a product list. If any of them is
                // missing, the pass skips straight to rescheduling at the end.
                String scaleId = AppSettings.getInstance(mainActivity).scaleId;
                if (scaleId != null && !scaleId.isEmpty()) {
                    int orderMode = AppSettings.getInstance(mainActivity).mode;
                    String productCode = AppSettings.getInstance(mainActivity).productCode;
                    if (productCode != null && !productCode.isEmpty()) {
                        String productCodeOverride = AppSettings.getInstance(mainActivity).productOverride;
                        double maxValue = AppSettings.getInstance(mainActivity).maxValue;
                        ArrayList<ProductItem> products = AppSettings.getInstance(mainActivity).products;
                        if (products != null) {
                            // Linear search for the first product whose code equals productCode.
                            // With duplicate codes the earliest wins, and with no match the pass
                            // only reschedules.
                            Iterator<ProductItem> it = products.iterator();
                            ProductItem productItem = null;
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                ProductItem next = it.next();
                                if (next.code.equals(productCode)) {
                                    productItem = next;
                                    break;
                                }
                            }
                            if (productItem != null) {
                                AppUtils.logInfo(mainActivity, "MainActivity", String.format("Product code: %s.", productCode));
                                // Creates the PrinterHelper singleton lazily. Its context, not the
                                // activity, is used for the scale read and for error logging.
                                if (PrinterHelper.instance == null) {
                                    PrinterHelper.instance = new PrinterHelper(mainActivity);
                                }
                                Context context = PrinterHelper.instance.context;
                                double scaleWeight = 0.0d;
                                try {
                                    if (!scaleId.isEmpty()) {
                                        String deviceId = AppSettings.getInstance(context).deviceId;
                                        // Asks the hardware client for a reading, passing the
                                        // device id from settings and the fixed argument "403".
                                        HardwareServiceClient tcpClient = new HardwareServiceClient(
                                            context, deviceId, "403");
                                        tcpClient.sendTcpRequest();
                                        String result = tcpClient.response;
                                        // Spins until the client sets response, with no time
                                        // limit.
                                        while (result == null) {
                                            try {
                                                result = tcpClient.response;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        tcpClient.disconnect();
                                        // An empty reply leaves scaleWeight at 0.0, which the code
                                        // below treats the same as an empty scale.
                                        if (!result.isEmpty()) {
                                            // Left-pads to at least five characters and turns
                                            // every space into '0', so "250" becomes "00250"; a
                                            // minus sign stays in front, so "-250" gives "-0250".
                                            String weightText = String.format(
                                                "%1$5s", result)
                                                .replace(' ', '0').replaceFirst("^(0+)-", "-$1");
                                            double weight = Double.parseDouble(
                                                weightText.replace(",", "."));
                                            // A positive raw value is divided by 1000. For
                                            // example, "00250" parses to 250.0 and becomes
                                            // "0.250", that is 0.25. String.format uses the
                                            // default locale and may write a comma, which is why
                                            // the comma is replaced before parsing.
                                            if (weight > scaleWeight) {
                                                weightText = String.format(
                                                    "%.3f", weight / 1000.0d);
                                            } else if (Double.parseDouble(weightText
                                                    .replace(",", "."))
                                                    == scaleWeight) {
                                                weightText = "0";
                                            } else {
                                                // A negative value gets a point after its second
                                                // character instead of a division. For example,
                                                // "-0250" becomes "-0.250", that is -0.25.
                                                weightText = new StringBuilder(
                                                    weightText)
                                                    .insert(2, ".")
                                                    .toString();
                                            }
                                            scaleWeight = weightText.isEmpty()
                                                ? scaleWeight
                                                : Double.parseDouble(weightText.replace(",", "."));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppUtils.logError(context, "Operations", e.getMessage(),
                                        e.getStackTrace());
                                    // A failed read keeps the last reading, not an empty scale.
                                    scaleWeight = mainActivity.pendingWeight;
                                }
                                // An item is priced only on the first positive reading after
                                // pendingWeight was exactly 0. Later readings while it stays on
                                // the scale only refresh pendingWeight: readings 0, 0.25, 0.26
                                // trigger once, at 0.25.
                                if (scaleWeight > 0.0d && mainActivity.pendingWeight == 0.0d) {
                                    mainActivity.pendingWeight = scaleWeight;
                                    AppUtils.logInfo(mainActivity, "MainActivity", String.format(
                                        "Weight received: %s.", String.valueOf(scaleWeight)));
                                    double unitPrice = productItem.unitPrice;
                                    // Example: a unitPrice of 40.0 and a weight of 0.25 give a
                                    // total of 10.0.
                                    double total = unitPrice * scaleWeight;
                                    String unit = "";
                                    boolean overridden = false;
                                    // A maxValue of 0 or less disables the limit. Above the limit,
                                    // the override product replaces the original only if its code
                                    // is set and it is found in the product list.
                                    if (maxValue > 0.0d && total > maxValue) {
                                        AppUtils.logInfo(mainActivity, "MainActivity",
                                            String.format(
                                                "Received weight is greater than max value %s.",
                                                String.valueOf(maxValue)));
                                        if (productCodeOverride != null
                                            && !productCodeOverride.isEmpty()) {
                                            AppUtils.logInfo(mainActivity, "MainActivity",
                                                String.format("Product code override: %s.",
                                                    productCodeOverride));
                                            Iterator<ProductItem> overrideIterator = AppSettings.getInstance(
                                                mainActivity).products.iterator();
                                            ProductItem overrideProduct = null;
                                            while (true) {
                                                if (overrideIterator.hasNext()) {
                                                    ProductItem candidate = overrideIterator.next();
                                                    if (candidate.code.equals(productCodeOverride)) {
                                                        AppUtils.logInfo(mainActivity, "MainActivity",
                                                            "Product override found.");
                                                        overrideProduct = candidate;
                                                        break;
                                                    }
                                                } else {
                                                    break;
                                                }
                                            }
                                            if (overrideProduct != null) {
                                                unit = overrideProduct.unit;
                                                productItem = overrideProduct;
                                                overridden = true;
                                            }
                                        }
                                    }
                                    String productName = productItem.name;
                                    String productImage = productItem.image;
                                    int productId = productItem.id;
                                    // An override product not sold by weight is charged its flat price
                                    if (overridden && !unit.equals("KG")) {
                                        unitPrice = productItem.unitPrice;
                                        total = unitPrice;
                                    }
                                    // orderMode 0 attaches the item to an order. Any other value
                                    // holds it as pendingProduct and shows a confirmation screen.
                                    if (orderMode == 0) {
                                        Iterator<Order> orderIterator = AppSettings.getInstance(
                                            mainActivity).orders.iterator();
                                        Order order = null;
                                        // Takes the first order whose selected flag is 0 and
                                        // claims it: it sets selected to 1, adds total to its
                                        // running total and stamps the current time.
                                        while (true) {
                                            if (!orderIterator.hasNext()) {
                                                break;
                                            }
                                            Order candidateOrder = orderIterator.next();
                                            if (candidateOrder.selected == 0) {
                                                AppUtils.logInfo(mainActivity, "MainActivity",
                                                    String.format("Order selected: %s.", candidateOrder.name));
                                                candidateOrder.selected = 1;
                                                candidateOrder.total += total;
                                                candidateOrder.date = new Date(
                                                    System.currentTimeMillis());
                                                order = candidateOrder;
                                                break;
                                            }
                                        }
                                        // A missing order, or an id of 0 or less, takes the
                                        // refresh branch below.
                                        int orderId = order == null ? 0 : order.id;
                                        if (orderId > 0) {
                                            // Printing runs on its own thread. The display update
                                            // and the server update follow on this one.
                                            new Thread(new PrintOrderTask(this, orderId, productName, scaleWeight, unitPrice)).start();
                                            mainActivity.showRequestOrder(order.name, order.image, productName,
                                                productImage, AppUtils.formatValue(scaleWeight, 3),
                                                AppUtils.formatValue(unitPrice, 2),
                                                AppUtils.formatValue(total, 2));
                                            AppUtils.logInfo(mainActivity, "MainActivity",
                                                String.format(
                                                    "Updating order on server: %s. Product: %s. Weight: %s. Price: %s. Total: %s.",
                                                    order.name, productName, AppUtils.formatValue(scaleWeight, 3),
                                                    AppUtils.formatValue(unitPrice, 2),
                                                    AppUtils.formatValue(total, 2)));
                                            mainActivity.sendAddOrder(orderId, productId, scaleWeight, unitPrice, total);
                                        } else {
                                            try {
                                                // Reloads the orders and schedules two
                                                // OrdersRunnable steps: mode 0 right away on the UI
                                                // thread and mode 1 after 500 ms. Exceptions here
                                                // are only printed.
                                                mainActivity.fetchOrders();
                                                mainActivity.runOnUiThread(new OrdersRunnable(this, 0));
                                                mainActivity.uiHandler.postDelayed(
                                                    new OrdersRunnable(this, 1), 500L);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (mainActivity.pendingProduct == null) {
                                        // This branch runs only while no product is pending, so a
                                        // second weighing before it is cleared shows nothing new.
                                        mainActivity.pendingProduct = new PendingOrder(productId, productName, productImage,
                                            scaleWeight, unitPrice, total);
                                        String formattedWeight = AppUtils.formatValue(scaleWeight, 3);
                                        String formattedPrice = AppUtils.formatValue(unitPrice, 2);
                                        String formattedTotal = AppUtils.formatValue(total, 2);
                                        Iterator<NamedBytes> screenIterator = AppSettings.getInstance(
                                            mainActivity).contentFiles.iterator();
                                        // Uses the first content file whose name contains
                                        // "showOrderTimer". The loop stops at that file even when
                                        // its text is empty, and no screen is loaded if none
                                        // matches.
                                        while (screenIterator.hasNext()) {
                                            NamedBytes screen = screenIterator.next();
                                            String name = screen.name;
                                            if (name != null && name.contains("showOrderTimer")) {
                                                String template = new String(screen.data, StandardCharsets.UTF_8);
                                                if (!template.isEmpty()) {
                                                    AppUtils.logInfo(mainActivity, "MainActivity",
                                                        "Showing showOrderTimer screen.");
                                                    // The placeholders are filled by
                                                    // MainActivity.fillTemplate. Both images are
                                                    // embedded as PNG data URIs built from base64 text.
                                                    HashMap<String, String> replacements = new HashMap<>();
                                                    replacements.put("{LOGO}", String.format(
                                                        "data:image/png;base64,%s",
                                                        AppSettings.getInstance(mainActivity).logoData));
                                                    replacements.put("{PRODUCT_IMAGE}", String.format(
                                                        "data:image/png;base64,%s", productImage));
                                                    replacements.put("{PRODUCT_NAME}", productName);
                                                    replacements.put("{PRODUCT_WEIGHT}", formattedWeight);
                                                    replacements.put("{PRODUCT_PRICE}", formattedPrice);
                                                    replacements.put("{TOTAL_PRICE}", formattedTotal);
                                                    mainActivity.webView.loadData(MainActivity.fillTemplate(template, replacements),
                                                        "text/html; charset=utf-8", "UTF-8");
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } else if (scaleWeight == 0.0d && mainActivity.pendingWeight != 0.0d) {
                                    // The weight fell back to exactly 0 from a non-zero reading,
                                    // so the pending product is dropped and OrdersRunnable mode 2
                                    // runs after 500 ms. A negative reading matches neither
                                    // branch.
                                    mainActivity.pendingProduct = null;
                                    mainActivity.uiHandler.postDelayed(new OrdersRunnable(this, 2), 500L);
                                }
                                // Stored after every reading, including 0 and negative ones, for
                                // the next pass to compare against. A negative value stored here
                                // keeps the next positive reading from triggering an order.
                                mainActivity.pendingWeight = scaleWeight;
                            }
                        }
                    }
                }
                // Each mode-0 pass that completes without an escaping exception posts this same
                // task again after scanDelay, which keeps the poll running.
                mainActivity.uiHandler.postDelayed(this, mainActivity.scanDelay);
                return;
            case 1:
            case 2:
                // Modes 1 and 2 both just restore the default screen.
                MainActivity.showDefaultScreen(mainActivity);
                return;
            default:
                // Startup loading: each step sets a pending flag and busy-waits until something
                // outside this method clears it.
                mainActivity.configsPending = true;
                // Configs are fetched only when settings are not yet ready; otherwise configsPending
                // is cleared at once and the first wait falls straight through.
                if (!AppSettings.getInstance(mainActivity).ready) {
                    // The config request carries the enterprise and user ids, and its reply goes
                    // to FetchCallback with mode 3.
                    new BackendRequestTask(
                        mainActivity,
                        new FetchCallback(mainActivity, 3)).execute(new RequestParam("op", "configs"), new RequestParam("ent", String.valueOf(AppSettings.getInstance(mainActivity).enterpriseId)), new RequestParam("usrid", String.valueOf(AppSettings.getInstance(mainActivity).userId)));
                } else {
                    mainActivity.configsPending = false;
                }
                // Wait until the configuration request has finished
                while (mainActivity.configsPending) {
                }
                AppUtils.logInfo(mainActivity, "MainActivity", "Fetching HTML content...");
                new BackendRequestTask(mainActivity, new FetchCallback(mainActivity, 0)).execute(new RequestParam("op", "content"), new RequestParam("ent", String.valueOf(AppSettings.getInstance(mainActivity).enterpriseId)));
                // The next spin waits on ordersPending, which is set just before fetchOrders, not on
                // the content request started above.
                mainActivity.ordersPending = true;
                mainActivity.fetchOrders();
                while (mainActivity.ordersPending) {
                }
                // Products are fetched last, only after orders have finished loading, and the task
                // returns once productsPending is cleared.
                mainActivity.productsPending = true;
                AppUtils.logInfo(mainActivity, "MainActivity", "Fetching products.");
                new BackendRequestTask(mainActivity, new FetchCallback(mainActivity, 6)).execute(new RequestParam("op", "products"), new RequestParam("ent", String.valueOf(AppSettings.getInstance(mainActivity).enterpriseId)), new RequestParam("usrid", String.valueOf(AppSettings.getInstance(mainActivity).userId)));
                while (mainActivity.productsPending) {
                }
                return;
        }
    }
}
