/*
 * Spinner adapter that shows each item's text beside the same printer icon, both in the closed
 * spinner and in its drop-down list. Both views come from buildItemView, so they always look
 * alike.
 */
package app.printer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.torvelio.ixmefen.R;
import br.com.torvelio.ixmefen.activities.SetupActivity;

import java.util.List;

public final class PrinterSpinnerAdapter extends ArrayAdapter {
    public final int iconRes;
    public final Context context;
    public final List items;

    public PrinterSpinnerAdapter(SetupActivity context, List items) {
        super(context, R.layout.spinner_item, items);

        this.context = context;
        this.items = items;
        this.iconRes = R.drawable.ic_printer;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent);
    }

    public final View buildItemView(int position, View convertView, ViewGroup parent) {
        // A layout is inflated only when no recycled view is offered; recycled views get their
        // icon and text overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
        }

        ImageView img = convertView.findViewById(R.id.spinner_icon);
        TextView txt = convertView.findViewById(R.id.spinner_text);

        img.setImageResource(iconRes);
        // Items are cast to CharSequence, so the list must hold strings or other CharSequences.
        txt.setText((CharSequence) this.items.get(position));

        return convertView;
    }
}
