/*
 * Handles the login reply for SetupActivity. onResult checks the reply, then copies each server
 * field and the setup form's typed values into one SharedPreferences editor. It applies the
 * editor, starts MainActivity and finishes setup. onCancel only shows the connection error and
 * leaves all preferences as they were. Until apply is called, the editor's changes are not stored,
 * so a failure partway through keeps the earlier settings.
 */
package androidx.fragment.app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import br.com.torvelio.ixmefen.R;
import br.com.torvelio.ixmefen.activities.MainActivity;
import br.com.torvelio.ixmefen.activities.SetupActivity;

import app.printer.Base64Codec;
import app.printer.BackendCallback;

import util.AppUtils;

/**
 * SetupActivity's login reply: the user's ids, logo and configuration are stored where
 * AppSettings.loadPreferences reads them, with the typed address, user, password and printer, and
 * MainActivity is opened again. A refused login leaves the user on setup with a message.
 */
public final class LoginCallback implements BackendCallback {
    public final SetupActivity activity;

    public LoginCallback(SetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        // A reply that is not ContentValues, including null, counts as refused. So does a user id
        // of 0.
        if (!(result instanceof ContentValues) || ((ContentValues) result).getAsInteger("id") == 0) {
            AppUtils.log(activity, "SetupActivity", "Login refused.");
            activity.showError(activity.getString(R.string.stLoginError));
            Toast.makeText(activity, activity.getString(R.string.stLoginError), Toast.LENGTH_LONG).show();
            return;
        }
        ContentValues values = (ContentValues) result;
        SharedPreferences.Editor editor = activity.prefs.edit();
        // The typed server address goes under the ID key, trimmed of surrounding spaces.
        editor.putString("br.com.torvelio.ixmefen.ID", activity.serverUrl.getText().toString().trim());
        editor.putString("br.com.torvelio.ixmefen.USER", activity.user.getText().toString().trim().toLowerCase());
        // Unlike the other typed fields, the password is not trimmed. It is stored as the Base64
        // of its bytes in the platform default charset.
        editor.putString("br.com.torvelio.ixmefen.PASSWORD", Base64Codec.encode(activity.password.getText().toString().getBytes()));
        editor.putInt("br.com.torvelio.ixmefen.USER_ID", values.getAsInteger("id"));
        editor.putInt("br.com.torvelio.ixmefen.ENTERPRISE", values.getAsInteger("enterprise"));
        editor.putString("br.com.torvelio.ixmefen.LOGO", values.getAsString("szImage"));
        editor.putInt("br.com.torvelio.ixmefen.MODE", values.getAsInteger("mode"));
        editor.putInt("br.com.torvelio.ixmefen.PRINT_LOGO", values.getAsInteger("printLogo"));
        editor.putInt("br.com.torvelio.ixmefen.PRINT_CONTENT", values.getAsInteger("printContent"));
        editor.putInt("br.com.torvelio.ixmefen.PRINT_EAN", values.getAsInteger("printEAN"));
        editor.putInt("br.com.torvelio.ixmefen.BARCODE_OK", values.getAsInteger("barCodeOk"));
        editor.putInt("br.com.torvelio.ixmefen.PRINT_LINE_CHARS", values.getAsInteger("printLineChars"));
        // maxValue comes back as a Double and is narrowed to float, because the preference is
        // stored as a float.
        editor.putFloat("br.com.torvelio.ixmefen.MAX_VALUE", values.getAsDouble("maxValue").floatValue());
        editor.putString("br.com.torvelio.ixmefen.PRODUCT_CODE", values.getAsString("productCode"));
        editor.putString("br.com.torvelio.ixmefen.PRODUCT_OVERRIDE", values.getAsString("productOverride"));
        editor.putInt("br.com.torvelio.ixmefen.PRODUCT_TYPE", values.getAsInteger("productType"));
        editor.putInt("br.com.torvelio.ixmefen.PRODUCT_OVERRIDE_TYPE", values.getAsInteger("productOverrideType"));
        // orderCode39 becomes true only when it equals 1. Any other value stores false.
        editor.putBoolean("br.com.torvelio.ixmefen.ORDER_CODE_39", values.getAsInteger("orderCode39") == 1);
        // When nothing is selected, the spinner gives -1. The range check then skips both keys, so
        // the earlier PRINTER and PRINTER_TYPE stay as they were. printerTypes is read at the same
        // index, so it must line up with printerNames.
        int selected = activity.printer.getSelectedItemPosition();
        if (selected >= 0 && selected < activity.printerNames.size()) {
            editor.putString("br.com.torvelio.ixmefen.PRINTER", activity.printerNames.get(selected));
            editor.putInt("br.com.torvelio.ixmefen.PRINTER_TYPE", activity.printerTypes.get(selected));
        }
        editor.putString("br.com.torvelio.ixmefen.PRINTER_LOCATION", activity.printerLocation.getText().toString().trim());
        // All edits are stored together here. apply returns at once and writes to disk in the
        // background.
        editor.apply();
        AppUtils.log(activity, "SetupActivity", "Login accepted. Settings stored.");
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task. finish()
        // then drops this setup screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public final void onCancel() {
        activity.showError(activity.getString(R.string.stConnectionError));
    }
}
