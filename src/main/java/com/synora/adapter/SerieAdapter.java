/*
 * RecyclerView adapter for series that inflates a simple list row in "lista" mode and a poster
 * tile otherwise. filter narrows items to the series whose name contains the query, drawing on
 * allSeries as the full copy. Tapping a row opens SerieActivity with the series id, poster,
 * backdrop, name and a tipo of 2.
 */
package com.synora.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.synora.MainActivity;
import com.synora.R;
import com.synora.SerieActivity;
import com.synora.model.SerieItem;

import java.util.ArrayList;
import java.util.List;

public final class SerieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, not a copy: filter clears and refills it in place, so anyone else holding
     * it sees the filtered rows.
     */
    public List<SerieItem> items;
    public List<SerieItem> allSeries = new ArrayList<SerieItem>();
    private String mode;

    public SerieAdapter(List<SerieItem> data, String mode) {
        this.items = data;
        this.mode = mode;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // mode must not be null; any value other than "lista" gets the poster layout.
        if (mode.equals("lista")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lista_simple, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pelicula, parent, false);
        }

        return new SerieHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SerieItem item = items.get(position);
        SerieHolder serieHolder = (SerieHolder) holder;
        serieHolder.serie = item;
        serieHolder.titleView.setText(item.nombre);
        // Selected so that a marquee-ellipsized title scrolls; TextView only runs a marquee while
        // selected.
        serieHolder.titleView.setSelected(true);

        // findViewById returns null when the inflated layout has no textView2, so the subtitle is
        // optional.
        if (serieHolder.subtitleView != null) {
            serieHolder.subtitleView.setText(item.alias);
        }

        Picasso.with(MainActivity.appContext).load(item.poster).into(serieHolder.posterView, null);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * The first call snapshots items into allSeries, which then serves as the master copy. items
     * must be fully loaded before that first call.
     */
    public final void filter(String query) {
        // If items is still empty on the first call, nothing is snapshotted, and the next call
        // tries again.
        if (allSeries.size() == 0) {
            allSeries.addAll(items);
        }

        items.clear();
        // query must not be null. Both sides are lowercased with the default locale, which makes
        // the match case-insensitive.
        query = query.toLowerCase();

        // Worked example: "bad" over ["Breaking Bad", "Dexter"] leaves only "Breaking Bad". An
        // empty query matches every name and restores the full list.
        for (SerieItem e : allSeries) {
            if (e.nombre.toLowerCase().contains(query)) {
                items.add(e);
            }
        }

        notifyDataSetChanged();
    }

    final class SerieHolder extends RecyclerView.ViewHolder {

        public SerieItem serie;
        public TextView titleView, subtitleView;
        public ImageView posterView;

        public SerieHolder(final View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.textView1);
            this.subtitleView = (TextView) view.findViewById(R.id.textView2);
            this.posterView = (ImageView) view.findViewById(R.id.imageView1);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads serie at tap time, so it is the series most recently bound to this
                    // holder.
                    Intent myIntent = new Intent(view.getContext(), SerieActivity.class);
                    myIntent.putExtra("id", serie.id);
                    myIntent.putExtra("poster", serie.poster);
                    myIntent.putExtra("backdrop", serie.backdrop);
                    myIntent.putExtra("nombre", serie.nombre);
                    myIntent.putExtra("tipo", 2);
                    view.getContext().startActivity(myIntent);
                }
            });
        }
    }
}
