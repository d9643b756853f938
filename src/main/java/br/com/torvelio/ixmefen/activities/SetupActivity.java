package br.com.torvelio.ixmefen.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.LoginCallback;

import br.com.torvelio.ixmefen.R;

import base.BaseActivity;

import app.printer.Base64Codec;
import app.printer.BackendRequestTask;
import app.ixmefen.tasks.PrinterListTask;
import app.printer.PrinterSpinnerAdapter;
import app.printer.RequestParam;

import util.AppUtils;

import java.util.ArrayList;

/**
 * The kiosk's setup: server address, user, password and printer. Opened by MainActivity when a
 * setting is missing, on the RESET action, or with "Error"="1" after a failed connect.
 */
public class SetupActivity extends BaseActivity implements View.OnClickListener
{
    public SharedPreferences prefs;
    public EditText serverUrl;
    public EditText user;
    public EditText password;
    public Spinner printer;
    public EditText printerLocation;
    public TextView errorText;
    /**
     * Printer names as the spinner shows them and their types, from the hardware service's list.
     */
    public final ArrayList<String> printerNames = new ArrayList<>();
    public final ArrayList<Integer> printerTypes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        serverUrl = findViewById(R.id.etServerUrl);
        user = findViewById(R.id.etUser);
        password = findViewById(R.id.etPassword);
        printer = findViewById(R.id.spPrinter);
        printerLocation = findViewById(R.id.etPrinterLocation);
        errorText = findViewById(R.id.tvError);
        serverUrl.setText(prefs.getString("br.com.torvelio.ixmefen.ID", ""));
        user.setText(prefs.getString("br.com.torvelio.ixmefen.USER", ""));
        password.setText(new String(Base64Codec.decode(prefs.getString("br.com.torvelio.ixmefen.PASSWORD", ""))));
        printerLocation.setText(prefs.getString("br.com.torvelio.ixmefen.PRINTER_LOCATION", ""));
        if ("1".equals(getIntent().getStringExtra("Error")))
        {
            showError(getString(R.string.stConnectionError));
        }
        Button connect = findViewById(R.id.btConnect);
        connect.setOnClickListener(this);
        loadPrinters();
    }

    /**
     * Asks the hardware service for its printers (command 101, "name=type|…") off the main thread.
     * A network printer is always offered; its location is the printer's IP address.
     */
    public final void loadPrinters()
    {
        new Thread(new PrinterListTask(this, 0, null)).start();
    }

    public final void showPrinters(String reply)
    {
        printerNames.clear();
        printerTypes.clear();
        for (String entry : reply.split("\\|"))
        {
            int separator = entry.lastIndexOf('=');
            if (separator > 0)
            {
                printerNames.add(entry.substring(0, separator));
                printerTypes.add(Integer.parseInt(entry.substring(separator + 1).trim()));
            }
        }
        printerNames.add(getString(R.string.stNetworkPrinter));
        printerTypes.add(2);
        printer.setAdapter(new PrinterSpinnerAdapter(this, printerNames));
        int selected = printerNames.indexOf(prefs.getString("br.com.torvelio.ixmefen.PRINTER", ""));
        if (selected >= 0)
        {
            printer.setSelection(selected);
        }
    }

    @Override
    public void onClick(View view)
    {
        login();
    }

    public final void login()
    {
        String url = serverUrl.getText().toString().trim();
        String userName = user.getText().toString().trim();
        String pass = password.getText().toString();
        AppUtils.log(this, "SetupActivity", String.format("Logging in at %s as %s.", url, userName));
        new BackendRequestTask(this, url, new LoginCallback(this)).execute(new RequestParam[] {
                new RequestParam("op", "login"),
                new RequestParam("user", userName),
                new RequestParam("password", Base64Codec.encode(pass.getBytes()))
        });
    }

    public final void showError(String message)
    {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
