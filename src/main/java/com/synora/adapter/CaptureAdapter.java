/*
 * Shows a list of screenshot URLs as images loaded with Picasso. Each holder remembers the URL it
 * was last bound to. Tapping the image opens ImagenActivity with an empty title and that URL with
 * "w92" swapped for "w500".
 */
package com.synora.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.synora.ImagenActivity;
import com.synora.PeliculaActivity;
import com.synora.R;

import java.util.ArrayList;
import java.util.List;

public final class CaptureAdapter extends RecyclerView.Adapter {

    private List<String> items = new ArrayList<String>();

    public CaptureAdapter(List<String> lista) {
        // The caller's list is kept, not copied; a null list yields zero rows.
        items = lista;
    }

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CaptureHolder captureHolder = (CaptureHolder) holder;
        // Stored before loading so that the listener, set once in the holder, uses the URL of the
        // current row after recycling.
        captureHolder.url = items.get(position);
        Picasso.with(PeliculaActivity.activity).load(captureHolder.url).into(captureHolder.imageView, null);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.captura, parent, false);
        return new CaptureHolder(view);
    }

    final class CaptureHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        String url;

        public CaptureHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.captura);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagenActivity.start(PeliculaActivity.activity, "", url.replace("w92", "w500"));
                }
            });
        }
    }
}
