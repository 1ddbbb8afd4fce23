/*
 * ListView adapter for a programme guide. Each row shows an entry's time, tinted with the app's
 * theme colour, and its programme name, and recycled row views are reused.
 */
package com.synora.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synora.MainActivity;
import com.synora.R;
import com.synora.model.EpgItem;

import java.util.List;

public final class EpgAdapter extends BaseAdapter {

    private List<EpgItem> items;
    private LayoutInflater inflater;

    public EpgAdapter(Context context, List<EpgItem> epg) {
        items = epg;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        // items must not be null.
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position itself boxed as an Integer, not the EpgItem.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.epg_item, null);
        }

        EpgItem item = items.get(position);

        // For a null entry the view is returned as is, so a recycled row keeps the previous
        // entry's text.
        if (item != null) {
            TextView hora = (TextView) v.findViewById(R.id.hora);
            TextView programa = (TextView) v.findViewById(R.id.programa);
            hora.setText(item.hora);
            programa.setText(item.programa);
            // The time is tinted with the accent colour on every bind. MainActivity.themeColor must parse.
            hora.setTextColor(Color.parseColor(MainActivity.themeColor));
        }

        return v;
    }
}
