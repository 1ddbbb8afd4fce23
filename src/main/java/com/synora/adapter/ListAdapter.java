/*
 * Backs a picker of playlists. Tapping a row returns that list to the caller with result code 100
 * and closes the activity. The radio button makes the list the default and sets the same result
 * but leaves the picker open. A long press offers to make the list the default or to delete it,
 * with deleting turned off for the main list. Default changes and deletions are saved to the
 * "pref" SharedPreferences: non-main lists as a string set under "listas", and whether the main
 * list is the default as a boolean under "listaPrincipal".
 */
package com.synora.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synora.R;
import com.synora.model.Lista;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Lista> lists;
    private Activity activity;

    public ListAdapter(List<Lista> lists, Activity activity) {
        this.lists = lists;
        this.activity = activity;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lista, parent, false);
        return new ListHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The radio state comes from porDefecto on each bind, so after notifyDataSetChanged it
        // follows the model.
        Lista item = lists.get(position);
        ListHolder itemHolder = (ListHolder) holder;
        itemHolder.list = item;
        itemHolder.titleView.setText(item.nombre);
        itemHolder.subtitleView.setText(item.url);
        // Every row gets the same icon.
        itemHolder.iconView.setImageResource(R.drawable.m3u_icon);
        itemHolder.radioButton.setChecked(item.porDefecto);
    }

    @Override
    public final int getItemCount() {
        // lists must not be null.
        return this.lists.size();
    }

    final class ListHolder extends RecyclerView.ViewHolder {

        /**
         * Set on each bind. Every listener below reads it at click time, so a recycled holder acts
         * on the list it currently shows.
         */
        public Lista list;
        public TextView titleView, subtitleView;
        public ImageView iconView;
        public RadioButton radioButton;

        public ListHolder(final View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.textView1);
            this.subtitleView = (TextView) view.findViewById(R.id.textView2);
            this.iconView = (ImageView) view.findViewById(R.id.imageView1);
            this.radioButton = (RadioButton) view.findViewById(R.id.radioButton);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity's own starting intent is reused as the result data; "lista"
                    // travels as an extra, so Lista must be Serializable or Parcelable.
                    Intent myIntent = activity.getIntent();
                    myIntent.putExtra("guardar", false);
                    myIntent.putExtra("lista", list);
                    activity.setResult(100, myIntent);
                    activity.finish();
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setPositiveButton("Usar por defecto", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The preference set is rebuilt from scratch on every change.
                                    // Each non-main list is stored as "name|url|isDefault", e.g.
                                    // "A|u|true". The main list is never stored; whether it is the
                                    // default goes under "listaPrincipal", as with the radio button.
                                    Set<String> strings = new HashSet<String>();
                                    for (Lista lista : lists) {
                                        // Worked example: picking B from [A, B, C] sets B's
                                        // porDefecto to true and A's and C's to false, so their
                                        // stored entries end in "|false".
                                        lista.porDefecto = lista.equals(list);
                                        if (!lista.esPrincipal()) {
                                            strings.add(lista.nombre + "|" + lista.url + "|" + lista.porDefecto);
                                        }
                                    }
                                    // Rows are refreshed before the preferences are written; apply
                                    // writes them to disk in the background.
                                    notifyDataSetChanged();
                                    activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putStringSet("listas", strings).putBoolean("listaPrincipal", list.esPrincipal()).apply();
                                }
                            })
                            .setNegativeButton("Eliminar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Set<String> strings = new HashSet<String>();
                                    // Removes the list from the shared list itself, so the caller
                                    // sees the deletion. The remaining lists keep their porDefecto
                                    // values, and listaPrincipal is not touched.
                                    lists.remove(list);
                                    for (Lista lista : lists) {
                                        if (!lista.esPrincipal()) {
                                            strings.add(lista.nombre + "|" + lista.url + "|" + lista.porDefecto);
                                        }
                                    }
                                    notifyDataSetChanged();
                                    activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putStringSet("listas", strings).apply();
                                }
                            })
                            .setTitle("Que deseas hacer con esta lista?")
                            .create();

                    dialog.show();
                    // getButton only returns the button after show(). Disabling it for the main
                    // list keeps that list from being deleted.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!list.esPrincipal());
                    // Handled, so releasing the press does not also pick the list.
                    return true;
                }
            });

            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same rebuild as the long-press "Usar por defecto" choice.
                    Set<String> strings = new HashSet<String>();
                    for (Lista lista : lists) {
                        lista.porDefecto = lista.equals(list);
                        if (!lista.esPrincipal()) {
                            strings.add(lista.nombre + "|" + lista.url + "|" + lista.porDefecto);
                        }
                    }
                    notifyDataSetChanged();
                    SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
                    // Two edits, each applied on its own, write the set and the main-list flag.
                    pref.edit().putStringSet("listas", strings).apply();
                    pref.edit().putBoolean("listaPrincipal", list.esPrincipal()).apply();
                    Intent myIntent = activity.getIntent();
                    myIntent.putExtra("guardar", false);
                    myIntent.putExtra("lista", list);
                    // Unlike a row tap, the activity is not finished, so the picker stays open
                    // with this result set.
                    activity.setResult(100, myIntent);
                }
            });

        }

    }
}
