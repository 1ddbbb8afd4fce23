/*
 * Builds the start screen: a text view filled from a server message, plus two buttons. The message
 * request runs in the background, and its callback runs on the main thread; it only overwrites the
 * layout's text when the body is non-empty, so a failed request leaves the default text. One
 * button opens ListasActivity in add mode; the other opens a page in the native app when that
 * package is installed, and in a browser otherwise.
 */
package com.synora;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class InicioFragment extends Fragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inicio, container, false);
        
        final TextView textView = (TextView) view.findViewById(R.id.textView1);
        // The path has no scheme prefix, so HttpRequestTask expands it to apiUrl plus this path
        // plus "?" and the query string. A failed request yields an empty body, which is ignored
        // here.
        new Utils.HttpRequestTask("mensaje_inicial", new Utils.HttpRequestTask.ResponseCallback() {
            public void onResponse(int code, String body) {
                if (!body.isEmpty()) {
                    textView.setText(body);
                }
            }
        }).execute();
        
        Button botonAgregar = (Button) view.findViewById(R.id.button1);
        botonAgregar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(InicioFragment.this.getActivity(), ListasActivity.class);
                intent.putExtra("agregar", true);
                // Started through the host activity, so the result for request code 100 reaches
                // the activity's onActivityResult rather than this fragment's.
                InicioFragment.this.getActivity().startActivityForResult(intent, 100);
            }
        });
        Button botonFacebook = (Button) view.findViewById(R.id.button2);
        botonFacebook.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent facebookIntent;

                // getPackageInfo throws when the package is absent, and startActivity throws when
                // no app handles the URI; either way the catch falls back to the plain web
                // address. Installed versions at or above the threshold get the modal web link,
                // and older ones get the page URI.
                try {
                    PackageManager pm = InicioFragment.this.getActivity().getPackageManager();
                    PackageInfo info = pm.getPackageInfo("com.facebook.katana", 0);
                    if (info.versionCode >= 3002850) {
                        Uri uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage");
                        facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(facebookIntent);
                    } else {
                        facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                        startActivity(facebookIntent);
                    }
                } catch (Exception e) {
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
                    startActivity(facebookIntent);
                }

            }
        });

        return view;
    }
    
}
