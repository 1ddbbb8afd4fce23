package com.synora.cast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.b;
import com.synora.R;

/**
 * Controls for the media playing on the current cast session: its title and play/pause.
 */
public class ExpandedControlsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expanded_controls);
        com.google.android.gms.cast.framework.c session = com.google.android.gms.cast.framework.b.a(this).b().b();
        if (session == null || session.b == null || session.b.getMediaInfo() == null) {
            finish();
            return;
        }
        final b client = session.b;
        MediaInfo info = client.getMediaInfo();
        ((TextView) findViewById(R.id.titulo)).setText(info.metadata.getString(MediaMetadata.KEY_TITLE));
        final ImageView playPause = findViewById(R.id.btnPlayPause);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (client.isPlaying()) {
                    client.pause();
                    playPause.setImageResource(R.drawable.ic_play_circle_outline_white_24dp);
                } else {
                    client.play();
                    playPause.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp);
                }
            }
        });
    }
}
