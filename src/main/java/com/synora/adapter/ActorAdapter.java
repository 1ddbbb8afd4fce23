/*
 * Binds actor entries into RecyclerView rows showing name, character and photo, with photos loaded
 * by Picasso in the context of PeliculaActivity.activity. Each holder keeps the actor it is bound
 * to, so a tap on its photo opens ImagenActivity with that actor's name and a larger version of
 * the photo URL.
 */
package com.synora.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.synora.ImagenActivity;
import com.synora.PeliculaActivity;
import com.synora.R;
import com.synora.model.ActorItem;

import java.util.ArrayList;
import java.util.List;

public final class ActorAdapter extends RecyclerView.Adapter {

    private List<ActorItem> items = new ArrayList<ActorItem>();

    public ActorAdapter(List<ActorItem> lista) {
        // Keeps the caller's list rather than a copy, so later changes show after a notify call.
        // The initial empty list is replaced here.
        items = lista;
    }

    @Override
    public final int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActorHolder actorHolder = (ActorHolder) holder;
        // The click listener is created once per holder, so storing the actor here makes a
        // recycled row open the actor it currently shows.
        actorHolder.actor = items.get(position);
        actorHolder.nameView.setText(actorHolder.actor.nombre);
        actorHolder.roleView.setText(actorHolder.actor.personaje);
        Picasso.with(PeliculaActivity.activity).load(actorHolder.actor.foto).into(actorHolder.fotoView, null);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.actor, parent, false);
        return new ActorHolder(view);
    }

    final class ActorHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView fotoView;
        TextView roleView;
        ActorItem actor;

        public ActorHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.nombre);
            roleView = (TextView) view.findViewById(R.id.personaje);
            fotoView = (ImageView) view.findViewById(R.id.foto);

            fotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every "w92" in the URL becomes "w500", e.g. ".../w92/a.jpg" turns into
                    // ".../w500/a.jpg"; a URL without "w92" is passed on unchanged.
                    ImagenActivity.start(PeliculaActivity.activity, actor.nombre, actor.foto.replace("w92", "w500"));
                }
            });
        }
    }
}
