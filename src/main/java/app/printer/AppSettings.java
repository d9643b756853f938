/*
 * Holds the app's configuration and shared runtime state for a scale and a printer.
 * loadPreferences first looks for a config.xml in the root of external storage. It copies that
 * file's url, user and password into SharedPreferences after a package check, and deletes the
 * file. It then reads every setting back from the preferences, so imported values take effect in
 * the same call. startInitThread hands this object to an InitTask on a new thread, which sets up
 * the scale and then the printer; getInstance keeps one shared instance in the static field.
 */
package app.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;

import util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AppSettings {
    /**
     * Kept for InitTask and ToastRunnable, which read it to log, to build the hardware client and
     * to show toasts.
     */
    public final Context context;

    public String serverUrl;
    /**
     * Up to 12 upper-case characters taken from the Android ID, or twelve zeros;
     * HardwareServiceClient searches neighbour-table lines for this text to find the device's IP
     * address.
     */
    public final String deviceId;
    /**
     * Set by InitTask to the scale's reply when scale initialization gets a non-empty answer
     * without a pipe character.
     */
    public String scaleId;

    public String printerName;
    public int printerType;
    public String printerLocation;

    /**
     * Base64 text of the logo image as stored in preferences; loadLogo decodes it into logoBitmap.
     */
    public String logoData;
    public Bitmap logoBitmap;

    public int userId;
    public int enterpriseId;
    public int mode;

    /**
     * Becomes true only after a config.xml has been parsed, has passed the package check and has
     * been written to the preferences.
     */
    public boolean configImported;

    public int printLogo;
    public int printContent;
    public int printEan;

    public double maxValue;
    public int barcodeOk;
    /**
     * Characters per printed line; defaults to 32 and is sent to the printer in the initialization
     * command.
     */
    public int printLineChars;

    public String productCode;
    public String productOverride;

    public int productType;
    public int productOverrideType;

    public boolean orderCode39;

    public ArrayList<Order> orders;
    public ArrayList<ProductItem> products;
    public ArrayList<NamedBytes> contentFiles;

    public boolean ready;
    public boolean paused;

    /**
     * Created on the first getInstance call; later calls return it whatever context they pass.
     */
    public static AppSettings instance;

    public AppSettings(Context context) {
        this.context = context;

        String id = "";
        try {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (deviceId != null && !deviceId.isEmpty()) {
                // The Android ID is cut to its first 12 characters and upper-cased, e.g.
                // a1b2c3d4e5f6a7b8 becomes A1B2C3D4E5F6.
                if (deviceId.length() > 12) {
                    deviceId = deviceId.substring(0, 12);
                }
                id = deviceId.toUpperCase();
            }
        } catch (Exception e) {
            // A failed lookup is only printed; the still-empty id then falls through to the
            // default below.
            e.printStackTrace();
        }

        // Guarantees a non-empty deviceId when the Android ID is missing, empty or unreadable.
        if (id.isEmpty()) id = "000000000000";
        this.deviceId = id;
    }

    /**
     * Returns the shared instance, constructing it with the given context only when none exists
     * yet.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * Works in two phases: an optional import from config.xml into preferences, then reading every
     * field from preferences. The context argument is used for logging and for the package-name
     * check. Failures in the import phase are logged and never stop the reading phase.
     */
    public void loadPreferences(Context context, SharedPreferences preferences) {
        try {
            File storage = Environment.getExternalStorageDirectory();
            if (storage != null) {
                // listFiles returns null when the directory can't be listed, and then no import
                // happens.
                File[] files = storage.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only an exact, case-sensitive name match in the storage root is
                        // imported.
                        if (file.getName().equals("config.xml")) {
                            // Read XML configs
                            FileInputStream fis = new FileInputStream(file);
                            // Reads lines with the platform default charset and rejoins them with
                            // "\n", so line endings come out uniform.
                            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                            StringBuilder sb = new StringBuilder();

                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line).append("\n");
                            }

                            br.close();
                            fis.close();

                            String xmlContent = sb.toString();

                            AppUtils.log(context, "Initializations", "XML configs file found in SDCARD.");
                            // The file is deleted before it is parsed, so an import that later
                            // fails or is rejected by the package check is not attempted again on
                            // the next load.
                            file.delete();

                            AppUtils.log(context, "Initializations", "Processing XML configs.");
                            // Only this exact spelling of the declaration is removed; other forms
                            // of it stay in the text.
                            xmlContent = xmlContent.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>", "");

                            // Escape ampersands that do not already begin an entity.
                            xmlContent = xmlContent.replaceAll("&(?!amp;|lt;|gt;|quot;|apos;)", "&amp;");

                            try {
                                // Every double-quoted span gets its angle brackets replaced by
                                // entities, so a value like "a<b" reaches the parser as "a&lt;b".
                                // The matcher scans the text as it was before these replacements,
                                // and each replace rewrites every copy of that span in the
                                // document. An error here is only printed, and the text is parsed
                                // as far as it has been rewritten.
                                Matcher matcher = Pattern.compile("\"([^\"]*)\"").matcher(xmlContent);

                                while (matcher.find()) {
                                    String match = matcher.group(0);
                                    if (match != null && !match.isEmpty()) {
                                        xmlContent = xmlContent.replace(match, match.replace("<", "&lt;").replace(">", "&gt;"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // getBytes uses the platform default charset; passing a null encoding
                            // to setInput leaves the parser to detect it.
                            InputStream ism = new ByteArrayInputStream(xmlContent.getBytes());
                            try {
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                factory.setNamespaceAware(true);
                                XmlPullParser xpp = factory.newPullParser();

                                // Holds the name of the element whose start tag was seen last, so
                                // text is only attributed to the element it follows directly.
                                String tagName = null;
                                xpp.setInput(ism, null);

                                String url = "";
                                String user = "";
                                String pass = "";
                                String packageName = "";

                                int eventType = 0;
                                while ((eventType = xpp.getEventType()) != XmlPullParser.END_DOCUMENT) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        // Digits are stripped from the name so numbered tags map
                                        // to the same field, e.g. url2 becomes url; when a field
                                        // appears more than once, the last text read wins.
                                        tagName = xpp.getName().replaceAll("[0-9]", "");
                                    } else if (eventType == XmlPullParser.END_TAG) {
                                        // Clearing on END_TAG keeps whitespace between elements
                                        // from being assigned to the element that just closed.
                                        tagName = null;
                                    } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                                        // Tag names other than package, url, user and password
                                        // leave code at -1, which no case of the second switch
                                        // handles, so their text is ignored.
                                        int code = -1;
                                        switch (tagName) {
                                            case "package":
                                                code = 0;
                                                break;
                                            case "url":
                                                code = 1;
                                                break;
                                            case "user":
                                                code = 2;
                                                break;
                                            case "password":
                                                code = 3;
                                                break;
                                        }
                                        switch (code) {
                                            case 0:
                                                packageName = xpp.getText();
                                                break;
                                            case 1:
                                                url = xpp.getText();
                                                break;
                                            case 2:
                                                user = xpp.getText();
                                                break;
                                            case 3:
                                                pass = xpp.getText();
                                                break;
                                        }
                                    }
                                    // Advancing at the end of the loop lets the condition above
                                    // re-read the event type at the new position.
                                    xpp.next();
                                }

                                // A missing or empty package tag skips the check; a mismatch
                                // breaks out of the file loop without writing any preferences or
                                // setting configImported.
                                if (packageName != null && !packageName.isEmpty()) {
                                    AppUtils.log(context, "Initializations", String.format("Package: %s.", packageName));
                                    AppUtils.log(context, "Initializations", String.format("App Package Name: %s.", context.getPackageName()));

                                    if (!packageName.equals(context.getPackageName())) {
                                        AppUtils.log(context, "Initializations", "XML configs file will not be processed. Wrong package name.");
                                        break;
                                    }
                                }

                                // Only non-empty values overwrite stored ones. The URL goes to the
                                // key later read as serverUrl, and the user name is lower-cased.
                                // The password is stored as Base64 of its default-charset bytes,
                                // e.g. abc becomes YWJj.
                                SharedPreferences.Editor editor = preferences.edit();
                                if (url != null && !url.isEmpty()) {
                                    AppUtils.log(context, "Initializations", String.format("URL: %s.", url));
                                    editor.putString("br.com.torvelio.ixmefen.ID", url);
                                }

                                if (user != null && !user.isEmpty()) {
                                    AppUtils.log(context, "Initializations", String.format("User: %s.", user));
                                    editor.putString("br.com.torvelio.ixmefen.USER", user.toLowerCase());
                                }

                                if (pass != null && !pass.isEmpty()) {
                                    editor.putString("br.com.torvelio.ixmefen.PASSWORD", Base64Codec.encode(pass.getBytes()));
                                }
                                // apply writes to disk asynchronously but updates the in-memory
                                // preferences at once, so the reads at the end of this method
                                // already see the imported values.
                                editor.apply();

                                this.configImported = true;
                                AppUtils.log(context, "Initializations", "XML configs processed successfully.");
                            } catch (XmlPullParserException e) {
                                // Parse and read errors are logged; the editor is only created
                                // after a full parse, so nothing from the file is written and
                                // configImported stays false.
                                String message = e.getMessage();

                                e.printStackTrace();
                                AppUtils.logError(context, "Initializations", e.getMessage(), e.getStackTrace());
                                AppUtils.log(context, "Initializations", String.format("Error while processing XML configs: %s.", message));
                            } catch (IOException e) {
                                String message = e.getMessage();

                                e.printStackTrace();
                                AppUtils.logError(context, "Initializations", e.getMessage(), e.getStackTrace());
                                AppUtils.log(context, "Initializations", String.format("Error while loading XML configs: %s.", message));
                            }

                            // Stops scanning after the first config.xml, whether or not its import
                            // succeeded.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception during the scan or the file read is logged here, and the method
            // still goes on to load the stored values below.
            AppUtils.log(context, "Initializations", "Error while search for files in SDCARD.");
            AppUtils.logError(context, "Initializations", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }

        // From here every field is read from preferences; missing keys give empty strings, zero or
        // false, except the line width, which defaults to 32.
        this.serverUrl = preferences.getString("br.com.torvelio.ixmefen.ID", "");
        this.userId = preferences.getInt("br.com.torvelio.ixmefen.USER_ID", 0);
        this.enterpriseId = preferences.getInt("br.com.torvelio.ixmefen.ENTERPRISE", 0);

        this.logoData = preferences.getString("br.com.torvelio.ixmefen.LOGO", "");
        // The logo bitmap is rebuilt only when stored logo text is present; otherwise the previous
        // bitmap is kept.
        loadLogo(this.logoData);

        this.printerName = preferences.getString("br.com.torvelio.ixmefen.PRINTER", "");
        this.printerType = preferences.getInt("br.com.torvelio.ixmefen.PRINTER_TYPE", 0);
        this.printerLocation = preferences.getString("br.com.torvelio.ixmefen.PRINTER_LOCATION", "");

        this.mode = preferences.getInt("br.com.torvelio.ixmefen.MODE", 0);
        this.printLogo = preferences.getInt("br.com.torvelio.ixmefen.PRINT_LOGO", 0);
        this.printContent = preferences.getInt("br.com.torvelio.ixmefen.PRINT_CONTENT", 0);
        this.printEan = preferences.getInt("br.com.torvelio.ixmefen.PRINT_EAN", 0);
        this.barcodeOk = preferences.getInt("br.com.torvelio.ixmefen.BARCODE_OK", 0);

        this.printLineChars = preferences.getInt("br.com.torvelio.ixmefen.PRINT_LINE_CHARS", 32);
        // Stored as a float and widened to double here.
        this.maxValue = preferences.getFloat("br.com.torvelio.ixmefen.MAX_VALUE", 0.0F);

        this.productCode = preferences.getString("br.com.torvelio.ixmefen.PRODUCT_CODE", "");
        this.productOverride = preferences.getString("br.com.torvelio.ixmefen.PRODUCT_OVERRIDE", "");

        this.productType = preferences.getInt("br.com.torvelio.ixmefen.PRODUCT_TYPE", 0);
        this.productOverride = preferences.getString("br.com.torvelio.ixmefen.PRODUCT_OVERRIDE", "");
        this.productOverrideType = preferences.getInt("br.com.torvelio.ixmefen.PRODUCT_OVERRIDE_TYPE", 0);

        this.orderCode39 = preferences.getBoolean("br.com.torvelio.ixmefen.ORDER_CODE_39", false);
    }

    /**
     * Starts scale initialization (mode 0) on a new background thread. That task later starts
     * printer initialization (mode 1) itself, except when it repeats the scale step.
     */
    public void startInitThread() {
        InitTask task = new InitTask(this, 0);
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Decodes Base64 logo text into logoBitmap. Empty input, an empty decode result, or bytes
     * BitmapFactory can't decode (it then returns null) all leave logoBitmap unchanged. Decoded
     * images pass through AppUtils.convertBitmap before being stored.
     */
    public void loadLogo(String data) {
        if (data == null || data.isEmpty()) return;

        byte[] decodedLogo = Base64Codec.decode(data);
        if (decodedLogo.length > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(decodedLogo, 0, decodedLogo.length);
            if (bmp != null) {
                this.logoBitmap = AppUtils.convertBitmap(bmp);
            }
        }
    }
}
