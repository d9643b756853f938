package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import shape.CornerPath;

/**
 * Shared helpers of the app: logging, number formatting, network state, files, bitmaps and hex
 * text. Also the base of the thread checkers and the rounded corner treatment of ShapePathBuilder.
 */
public class AppUtils {
    public static final String TAG = "ixmefen";

    /**
     * Named easing curves, indexed by the enum value of an easing attribute.
     */
    public static final String[] enumNames = {"standard", "accelerate", "decelerate", "linear"};

    public static void log(Context context, String message) {
        log(context, TAG, message);
    }

    public static void log(Context context, String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logInfo(Context context, String tag, String message) {
        log(context, tag, message);
    }

    public static void logWithTag(Context context, String tag, String message) {
        log(context, tag, message);
    }

    public static void logEvent(Context context, String tag, String event) {
        log(context, tag, event);
    }

    public static void logError(Context context, String tag, String message, StackTraceElement[] stackTrace) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                text.append("\n\tat ").append(element);
            }
        }
        Log.e(tag, text.toString());
    }

    /**
     * The value with the given number of decimals, in the default locale: 1.25 with 3 gives
     * "1.250".
     */
    public static String formatDecimal(double value, int digits) {
        return String.format("%." + digits + "f", value);
    }

    public static String formatMoney(double value, int digits) {
        return formatDecimal(value, digits);
    }

    public static String formatValue(double value, int digits) {
        return formatDecimal(value, digits);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Writes the text to files/printer/name, the folder the hardware service prints from.
     */
    public static void saveFile(Context context, String text, String name) {
        File folder = new File(context.getFilesDir(), "printer");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(text.getBytes("UTF-8"));
            log(context, "AppUtils", String.format("File saved: %s.", name));
        } catch (Exception e) {
            logError(context, "AppUtils", e.getMessage(), e.getStackTrace());
        }
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A black and white copy for the printer: pixels darker than middle grey become black, the
     * rest (transparent ones included) white.
     */
    public static Bitmap convertBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int grey = (((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF)) / 3;
            boolean dark = ((p >>> 24) > 127) && grey < 128;
            pixels[i] = dark ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public static void showMessage(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new MessageRunnable(context, message));
    }

    /**
     * Upper-case hex, one token per byte separated by spaces: {2, 48} gives "02 30".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * Each pair of hex digits becomes one character: "3132" gives "12".
     */
    public static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    public static void checkParameterNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * The rounded corner treatment: a quarter arc of radius size * interpolation, from the left
     * edge to the top, in the corner's own frame.
     */
    public void getCornerPath(float interpolation, float size, CornerPath path) {
        float radius = size * interpolation;
        path.reset(0.0f, radius, 180.0f, 90.0f);
        path.addArc(0.0f, 0.0f, 2 * radius, 2 * radius, 180.0f, 90.0f);
    }
}
