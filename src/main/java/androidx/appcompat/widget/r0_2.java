package androidx.appcompat.widget;

import android.Manifest;
import android.content.Context;

/**
 * The app's own permission checks.
 */
public final class r0_2 {
    public static int a(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static int q(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
    }

    public static int t(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static int w(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static int z(Context context) {
        return context.checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }
}
