/*
 * Shows the title of the media on the current cast session and toggles it between play and pause.
 * With no session, no media client or no media info, the screen closes right away. Otherwise each
 * tap asks the remote client whether it is playing and sends the opposite command.
 */
package com.synora.cast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.synora.R;

/**
 * Controls for the media playing on the current cast session: its title and play/pause.
 */
public class ExpandedControlsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expanded_controls);
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        // The three checks run in order, so each call is only made on a non-null result from the
        // one before.
        if (session == null || session.getRemoteMediaClient() == null || session.getRemoteMediaClient().getMediaInfo() == null) {
            finish();
            return;
        }
        final RemoteMediaClient client = session.getRemoteMediaClient();
        MediaInfo info = client.getMediaInfo();
        ((TextView) findViewById(R.id.titulo)).setText(info.metadata.getString(MediaMetadata.KEY_TITLE));
        final ImageView playPause = findViewById(R.id.btnPlayPause);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the command, the icon is set to the action the next tap will take: a play
                // icon after pausing and a pause icon after playing.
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
