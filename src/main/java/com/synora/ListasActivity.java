/*
 * Lists the user's saved playlists, each stored in the "listas" string set of the "pref"
 * preferences as "title|url|default". When "ok" is true, the built-in main list goes on top. Only
 * one shown list is marked default: the main list if "listaPrincipal" is set or no stored list is
 * marked. The add dialog writes nothing to preferences; it returns the new Lista to the caller as
 * the result with code 100. The theme from "tema" is applied before setContentView.
 */
package com.synora;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import com.synora.adapter.ListAdapter;
import com.synora.model.Lista;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListasActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, this flag lets the window draw its own system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Values "1" to "10" pick a style, the same mapping as Opciones. "0" or any other value
        // keeps the default theme. This must run before setContentView so views inflate with the
        // chosen theme.
        String tema = preferences.getString("tema", "0");
        switch (tema) {
            case "1":
                setTheme(R.style.TemaNaranja);
                break;
            case "2":
                setTheme(R.style.TemaAzul);
                break;
            case "3":
                setTheme(R.style.TemaTurquesa);
                break;
            case "4":
                setTheme(R.style.TemaRosa);
                break;
            case "5":
                setTheme(R.style.TemaTeal);
                break;
            case "6":
                setTheme(R.style.TemaCafe);
                break;
            case "7":
                setTheme(R.style.TemaMorado);
                break;
            case "8":
                setTheme(R.style.TemaAmarillo);
                break;
            case "9":
                setTheme(R.style.TemaRojo);
                break;
            case "10":
                setTheme(R.style.TemaNegro);
                break;
        }

        setContentView(R.layout.activity_listas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When Utils.isOffline reports true, an alert appears whose Ok finishes the screen.
        // onCreate still goes on to build the list beneath it.
        if (Utils.isOffline(this)) {
            new AlertDialog.Builder(this)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ListasActivity.this.finish();
                        }
                    })
                    .setTitle("Es necesario tener conexion a internet")
                    .create()
                    .show();
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);

        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        // The adapter gets the empty list first; it is filled below and the adapter is notified
        // afterwards.
        List<Lista> listas = new ArrayList<>();
        final ListAdapter adapter = new ListAdapter(listas, this);
        rv.setAdapter(adapter);

        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // A Set has no defined order, so stored lists appear in no fixed order.
        Set<String> listasSet = pref.getStringSet("listas", new HashSet<String>());
        boolean principal = pref.getBoolean("listaPrincipal", false);
        boolean predeterminada = false;
        for (String listaStr : listasSet) {
            if (listaStr.isEmpty()) {
                continue;
            }

            String[] datos = listaStr.split("\\|");
            String titulo = datos[0], url = datos[1];
            boolean pred = false;
            try {
                pred = Boolean.parseBoolean(datos[2]);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            // Any stored list marked as default, even when the main list overrides it
            if (pred) {
                predeterminada = true;
            }
            // The row flag is true only for a stored default while the main list is not the
            // default. With listaPrincipal true, the stored lists all show as non-default.
            if (pred && !principal) {
                pred = true;
            } else {
                pred = false;
            }
            listas.add(new Lista(titulo, url, pred));
        }

        if (pref.getBoolean("ok", false)) {
            // Example: no stored list marked default and listaPrincipal false gives principal ||
            // !predeterminada = true, so the main list becomes the default.
            listas.add(0, new Lista("TV Player Latino", Lista.URL_PRINCIPAL, principal || !predeterminada));
        }

        adapter.notifyDataSetChanged();

        rv.setFocusable(true);
        rv.requestFocus();

        // Reports a screen view named "Listas" through the static MainActivity.tracker.
        MainActivity.tracker.set("&cd", "Listas");
        MainActivity.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The "agregar" extra opens the add dialog at once; "noPredeterminada" only shows a toast.
        if (getIntent().getBooleanExtra("agregar", false)) {
            showAddListaDialog();
        }

        if (getIntent().getBooleanExtra("noPredeterminada", false)) {
            Toast.makeText(this, "Necesitas elegir una lista por defecto", Toast.LENGTH_LONG).show();
        }

        FloatingActionButton boton = (FloatingActionButton) findViewById(R.id.fab);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddListaDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_listas, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // The add action has no break, so after opening the dialog it falls through to the
                // super call.
                return false;
            case R.id.action_agregar:
                showAddListaDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddListaDialog() {
        // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so it fits children of the
        // vertical LinearLayout; the margins are in pixels.
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
        layoutParams.setMargins(10, 20, 10, 10);

        LinearLayout lyt = new LinearLayout(this);
        lyt.setOrientation(LinearLayout.VERTICAL);

        final EditText titulo = new EditText(this);
        titulo.setHint("Título (No obligatorio)");
        titulo.setLayoutParams(layoutParams);
        lyt.addView(titulo);

        final EditText url = new EditText(this);
        url.setHint("URL (Obligatorio)");
        url.setLayoutParams(layoutParams);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        lyt.addView(url);

        new AlertDialog.Builder(this)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With an empty URL, the dialog just closes and nothing is returned. The
                        // title may be empty.
                        if (!url.getText().toString().isEmpty()) {
                            // The activity's own intent is reused, so the result also carries the
                            // original extras, such as "agregar", alongside "guardar" and "lista".
                            Intent intent = ListasActivity.this.getIntent();
                            intent.putExtra("guardar", true);
                            intent.putExtra("lista", new Lista(titulo.getText().toString(), url.getText().toString(), false));
                            ListasActivity.this.setResult(100, intent);
                            ListasActivity.this.finish();
                        }
                    }
                })
                .setTitle("Ingresa los datos")
                .setView(lyt)
                .create()
                .show();
    }
}
