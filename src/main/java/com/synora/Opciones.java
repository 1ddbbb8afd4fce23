/*
 * Settings screen. It applies the saved theme, then hosts SettingsFragment, which binds to the
 * same "pref" preferences file that the other screens read. A new non-empty "codigo" is sent to
 * the server through Utils.HttpRequestTask and cleared if rejected. A new "tema" restarts this
 * screen so the theme applies. "tema" and "ordenLista" changes set result code 2 for the calling
 * activity.
 */
package com.synora;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.net.URLEncoder;

public class Opciones extends AppCompatDelegateActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        String tema = preferences.getString("tema", "0");
        // Two steps map "1"–"10" to an index 0–9 and then to a style, so "3" gives 2 and then
        // TemaTurquesa. "0" or any unknown value leaves t at -1, and setTheme is not called.
        int t = -1;
        switch (tema) {
            case "1":
                t = 0;
                break;
            case "2":
                t = 1;
                break;
            case "3":
                t = 2;
                break;
            case "4":
                t = 3;
                break;
            case "5":
                t = 4;
                break;
            case "6":
                t = 5;
                break;
            case "7":
                t = 6;
                break;
            case "8":
                t = 7;
                break;
            case "9":
                t = 8;
                break;
            case "10":
                t = 9;
                break;
        }
        switch (t) {
            case 0:
                setTheme(R.style.TemaNaranja);
                break;
            case 1:
                setTheme(R.style.TemaAzul);
                break;
            case 2:
                setTheme(R.style.TemaTurquesa);
                break;
            case 3:
                setTheme(R.style.TemaRosa);
                break;
            case 4:
                setTheme(R.style.TemaTeal);
                break;
            case 5:
                setTheme(R.style.TemaCafe);
                break;
            case 6:
                setTheme(R.style.TemaMorado);
                break;
            case 7:
                setTheme(R.style.TemaAmarillo);
                break;
            case 8:
                setTheme(R.style.TemaRojo);
                break;
            case 9:
                setTheme(R.style.TemaNegro);
                break;
        }
        setContentView(R.layout.activity_opciones);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is installed and configured through the delegate.
        getDelegate().setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After finishing, the handler still falls through to the super call.
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public static final class SettingsFragment extends PreferenceFragment {
        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final PreferenceManager preferenceManager = getPreferenceManager();
            // The file is named before the preferences are inflated and before prefs is read. That
            // way the fragment reads and writes the same "pref" file the activities open with
            // getSharedPreferences.
            preferenceManager.setSharedPreferencesName("pref");
            final SharedPreferences prefs = preferenceManager.getSharedPreferences();

            addPreferencesFromResource(R.xml.pref_general);

            // Returning true lets the framework store the new value. A new, non-empty code is
            // stored immediately and checked afterwards. An empty or unchanged value is written
            // here directly, and false is returned.
            findPreference("codigo").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean guardar = false;
                    String codigoViejo = prefs.getString("codigo", "");
                    String codigo = o.toString();
                    if (!codigo.isEmpty() && !codigoViejo.equals(codigo)) {
                        String code;
                        try {
                            // If encoding throws, the request goes to "codigo/" with no code.
                            code = URLEncoder.encode((String) o, "UTF-8");
                        } catch (Exception e) {
                            code = "";
                        }

                        new Utils.HttpRequestTask("codigo/" + code, new Utils.HttpRequestTask.ResponseCallback() {
                            @Override
                            public void onResponse(int statusCode, String response) {
                                // Only the body "1" counts as accepted, and statusCode is not
                                // consulted. Any other answer shows an error and resets the stored
                                // code to "".
                                if (response.equals("1")) {
                                    new AlertDialog.Builder(getActivity())
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                }
                                            })
                                            .setTitle("Código aceptado, gracias.")
                                            .create()
                                            .show();
                                } else {
                                    new AlertDialog.Builder(getActivity())
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                }
                                            })
                                            .setTitle("El código es incorrecto")
                                            .create()
                                            .show();
                                    prefs.edit().putString("codigo", "").apply();
                                }
                            }
                        }).execute();
                        guardar = true;
                    } else {
                        prefs.edit().putString("codigo", (String) o).apply();
                    }
                    return guardar;
                }
            });

            findPreference("tema").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // A different theme sets result 2 on this instance, then starts a new Opciones
                    // and finishes this one. The new onCreate applies the theme after true lets
                    // the framework save it. Picking the same value does nothing.
                    if (!prefs.getString("tema", "0").equals(o)) {
                        getActivity().setResult(2);
                        startActivity(new Intent(getActivity(), Opciones.class));
                        getActivity().finish();
                    }
                    return true;
                }
            });

            findPreference("ordenLista").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newVal) {
                    // The stored value defaults to "1". Only a real change sets result 2, and the
                    // value is always saved.
                    if (!prefs.getString("ordenLista", "1").equals(newVal)) {
                        getActivity().setResult(2);
                    }
                    return true;
                }
            });
        }
    }
}
