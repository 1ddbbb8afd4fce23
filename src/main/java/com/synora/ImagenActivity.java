/*
 * Full-screen image viewer with an optional caption; start() is the entry point and puts the
 * "titulo" and "url" extras that onCreate reads.
 */
package com.synora;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ImagenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagen);

        ImageView imagen = (ImageView) findViewById(R.id.imagen);
        TextView titulo = (TextView) findViewById(R.id.titulo);

        getSupportActionBar().hide();

        String tituloStr = getIntent().getStringExtra("titulo");
        String urlStr = getIntent().getStringExtra("url");

        // An empty title hides the caption view. The title extra must not be null, since isEmpty
        // is called on it directly.
        if (tituloStr.isEmpty()) {
            titulo.setVisibility(View.GONE);
        } else {
            titulo.setText(tituloStr);
        }

        // Picasso loads the URL asynchronously into the view; the null callback means no success
        // or error handling here.
        com.squareup.picasso.Picasso.with(this).load(urlStr).into(imagen, null);
    }

    public static void start(Context context, String titulo, String url) {
        Intent intent = new Intent(context, ImagenActivity.class);
        intent.putExtra("titulo", titulo);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
