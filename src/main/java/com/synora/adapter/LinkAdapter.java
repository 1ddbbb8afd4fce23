/*
 * ArrayAdapter that lists playback links; each row shows the link's quality and a flag image
 * picked from its language. Rows are inflated with PeliculaActivity.activity's inflater and cache
 * their views in a holder stored as the row tag.
 */
package com.synora.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.synora.PeliculaActivity;
import com.synora.R;
import com.synora.model.Enlace;

import java.util.ArrayList;
import java.util.List;

public final class LinkAdapter extends ArrayAdapter<Enlace> {

    private List<Enlace> items = new ArrayList<Enlace>();

    public LinkAdapter(List<Enlace> items) {
        super(PeliculaActivity.activity, R.layout.enlace, items);
        // The same list backs both the ArrayAdapter and items, which getView reads.
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // The holder is made only when a row is inflated; recycled rows already carry it in their
        // tag.
        if (row == null) {
            LayoutInflater layoutInflater = PeliculaActivity.activity.getLayoutInflater();
            row = layoutInflater.inflate(R.layout.enlace, null);

            LinkHolder holder = new LinkHolder();
            holder.qualityView = (TextView) row.findViewById(R.id.calidad);
            holder.flagView = (ImageView) row.findViewById(R.id.lenguaje);

            row.setTag(holder);
        }

        LinkHolder holder = (LinkHolder) row.getTag();
        holder.link = items.get(position);

        holder.qualityView.setText(holder.link.calidad);

        // Exact, case-sensitive match: "Latino" and "Español" each get their own image, and any
        // other value gets the third. lenguaje must not be null.
        if (holder.link.lenguaje.equals("Latino")) {
            Picasso.with(PeliculaActivity.activity).load("http://puu.sh/qlf8z/d12e34aa74.png").into(holder.flagView, null);
        } else if (holder.link.lenguaje.equals("Español")) {
            Picasso.with(PeliculaActivity.activity).load("http://puu.sh/qljfQ/53fe53d544.png").into(holder.flagView, null);
        } else {
            Picasso.with(PeliculaActivity.activity).load("http://puu.sh/qljf6/c85d0d8cf4.png").into(holder.flagView, null);
        }

        return row;
    }

    static final class LinkHolder {
        TextView qualityView;
        ImageView flagView;
        Enlace link;
    }
}
