/*
 * Shows the links passed in the "enlaces" extra and acts on the one tapped. If the "tipo" extra is
 * 1, or missing, the link plays in PlayerActivity when no Cast session is active. Otherwise it is
 * resolved through LinkResolver and loaded on the Cast receiver, opening ExpandedControlsActivity
 * on success. Any other "tipo" resolves the link, then on Ok copies it to the clipboard and opens
 * it with ACTION_VIEW. Cast lookups, dialogs and the expanded controls use the static
 * PeliculaActivity.activity as context rather than this activity, which finishes right after
 * showing them.
 */
package com.synora;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.synora.adapter.LinkAdapter;
import com.synora.cast.ExpandedControlsActivity;
import com.synora.model.Enlace;

import java.util.List;

public class EnlacesActivity extends ListActivity {
    /**
     * The same list is handed to the adapter, so a tapped row position indexes straight into it.
     */
    private List<Enlace> enlaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Selecciona una opción");
        enlaces = getIntent().getParcelableArrayListExtra("enlaces");
        this.setListAdapter(new LinkAdapter(enlaces));

        ListView lv = this.getListView();
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Enlace enlace = enlaces.get(i);
                // A missing "tipo" extra defaults to 1, so the play or cast path is the default;
                // any other value takes the copy path.
                if (EnlacesActivity.this.getIntent().getIntExtra("tipo", 1) == 1) {
                    final CastSession session = CastContext.getSharedInstance(PeliculaActivity.activity)
                            .getSessionManager().getCurrentCastSession();
                    if (session == null) {
                        // The local player gets the raw, unresolved link URL, unlike the cast
                        // path, which waits for LinkResolver. The list then finishes, so going
                        // back skips it.
                        PlayerActivity.start(EnlacesActivity.this, "0", enlace.url, EnlacesActivity.this.getIntent().getStringExtra("nombre"), EnlacesActivity.this.getIntent().getStringExtra("imagen"), "", 0, 2);
                        EnlacesActivity.this.finish();
                    } else {
                        // Indeterminate dialog shown while the link resolves; cancelling it
                        // finishes the list.
                        final ProgressDialog dialog = ProgressDialog.show(EnlacesActivity.this, "Cast", "Enviando...", true);
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                EnlacesActivity.this.finish();
                            }
                        });

                        // Nothing else is called on the resolver; its outcome arrives only through
                        // onResolved or onError on this listener.
                        new LinkResolver(Uri.parse(enlace.url), new LinkResolver.LinkListener() {
                            @Override
                            public void onResolved(final Uri uri) {
                                // The title and image come from the same "nombre" and "imagen"
                                // extras the local player receives. The stream is always declared
                                // buffered video/mp4, whatever the resolved URI points to.
                                MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                                mediaMetadata.putString(MediaMetadata.KEY_TITLE, EnlacesActivity.this.getIntent().getStringExtra("nombre"));
                                mediaMetadata.addImage(new WebImage(Uri.parse(getIntent().getStringExtra("imagen"))));
                                MediaInfo mediaInfo = new MediaInfo.Builder(uri.toString())
                                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                        .setContentType("video/mp4")
                                        .setMetadata(mediaMetadata)
                                        .build();
                                RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
                                // If the session has no remote media client, nothing is loaded: the
                                // progress dialog is dismissed and this list stays open, as on a
                                // failed load.
                                if (remoteMediaClient == null)
                                    dialog.dismiss();
                                else
                                    remoteMediaClient
                                            .load(mediaInfo)
                                            .setResultCallback(new ResultCallback() {
                                                @Override
                                                public void onResult(Result result) {
                                                    // The raw ResultCallback receives the load result,
                                                    // which is cast to MediaChannelResult. The progress
                                                    // dialog is dismissed either way. On failure the
                                                    // list stays open with no message.
                                                    RemoteMediaClient.MediaChannelResult mediaChannelResult = (RemoteMediaClient.MediaChannelResult) result;
                                                    dialog.dismiss();
                                                    if (mediaChannelResult.getStatus().isSuccess()) {
                                                        // Expanded controls are launched from
                                                        // PeliculaActivity.activity, so they open over that
                                                        // screen once this list finishes.
                                                        PeliculaActivity.activity.startActivity(new Intent(PeliculaActivity.activity, ExpandedControlsActivity.class));
                                                        EnlacesActivity.this.finish();
                                                    }
                                                }
                                            });
                            }

                            @Override
                            public void onError() {
                                // On a resolution error, the alert is attached to
                                // PeliculaActivity.activity, so it stays on screen after this list
                                // finishes just below.
                                dialog.dismiss();
                                new AlertDialog.Builder(PeliculaActivity.activity)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .setTitle(EnlacesActivity.this.getString(R.string.link_error))
                                        .create()
                                        .show();

                                EnlacesActivity.this.finish();
                            }
                        });
                    }
                } else {
                    // This path shows no progress dialog, so nothing appears on screen while the
                    // link resolves.
                    new LinkResolver(Uri.parse(enlace.url), new LinkResolver.LinkListener() {
                        @Override
                        public void onResolved(final Uri uri) {
                            // The alert title says the link was copied, but the copy happens only
                            // when Ok is tapped.
                            new AlertDialog.Builder(PeliculaActivity.activity)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // The clipboard label is the "nombre" extra. Copying
                                            // runs before the view intent, so the link is on the
                                            // clipboard even if opening it then fails.
                                            ClipboardManager clipboard = (ClipboardManager) PeliculaActivity.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText(EnlacesActivity.this.getIntent().getStringExtra("nombre"), uri.toString());
                                            clipboard.setPrimaryClip(clip);

                                            EnlacesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                        }
                                    })
                                    .setTitle(EnlacesActivity.this.getString(R.string.link_copiado))
                                    .create()
                                    .show();

                            // Runs right after show(), before the user taps Ok.
                            EnlacesActivity.this.finish();
                        }

                        @Override
                        public void onError() {
                            // On a resolution error, only an alert is shown, and the list
                            // finishes.
                            new AlertDialog.Builder(PeliculaActivity.activity)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setTitle(EnlacesActivity.this.getString(R.string.link_copiado_error))
                                    .create()
                                    .show();

                            EnlacesActivity.this.finish();
                        }
                    });
                }
            }
        });
    }
}
