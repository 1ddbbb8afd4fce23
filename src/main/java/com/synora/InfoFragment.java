/*
 * Shows one movie's synopsis, up to three posters and two buttons, Play and Download, all built
 * from the arguments set by newInstance. With exactly one link, Play either opens PlayerActivity
 * locally or, when a Cast session is active, resolves the link through LinkResolver and loads it
 * on the receiver. Download also resolves the single link, copies the result to the clipboard and
 * opens it. With any other link count, both buttons open EnlacesActivity with the whole list and a
 * type code, 1 for play and 2 for download. Tapping a poster opens ImagenActivity with a larger
 * image size.
 */
package com.synora;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.synora.cast.ExpandedControlsActivity;
import com.synora.model.Enlace;

import java.util.ArrayList;

public final class InfoFragment extends Fragment {
    /**
     * Everything goes into the argument Bundle, so it survives fragment re-creation, and every
     * handler below reads values back through getArguments() rather than from fields. The links
     * must be Parcelable to be stored with putParcelableArrayList.
     */
    public static InfoFragment newInstance(String nombre, String imagen, String sinopsis, ArrayList<Enlace> enlaces, String[] posters) {
        Bundle args = new Bundle();
        args.putString("nombre", nombre);
        args.putString("imagen", imagen);
        args.putString("sinopsis", sinopsis);
        args.putParcelableArrayList("enlaces", enlaces);
        args.putStringArray("posters", posters);
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pelicula_info, container, false);
        final ImageView poster1 = (ImageView) rootView.findViewById(R.id.poster1);
        final ImageView poster2 = (ImageView) rootView.findViewById(R.id.poster2);
        final ImageView poster3 = (ImageView) rootView.findViewById(R.id.poster3);
        Button btnPlay = (Button) rootView.findViewById(R.id.btnPlay);
        Button btnDescargar = (Button) rootView.findViewById(R.id.btnDescargar);
        TextView sinopsis = (TextView) rootView.findViewById(R.id.sinopsis);
        sinopsis.setText(getArguments().getString("sinopsis"));
        // Kept final so the three poster click listeners can capture the same array.
        final String[] posters = getArguments().getStringArray("posters");
        // Array order and view order differ: posters[0] goes to the middle view poster2,
        // posters[1] to poster1 and posters[2] to poster3, and the click listeners below keep this
        // mapping. An empty entry leaves its view without an image.
        if(posters.length > 0) {
            if(!posters[0].isEmpty()) {
                com.squareup.picasso.Picasso.with(PeliculaActivity.activity).load(posters[0]).into(poster2, null);
            }
            if(!posters[1].isEmpty()) {
                com.squareup.picasso.Picasso.with(PeliculaActivity.activity).load(posters[1]).into(poster1, null);
            }
            if(!posters[2].isEmpty()) {
                com.squareup.picasso.Picasso.with(PeliculaActivity.activity).load(posters[2]).into(poster3, null);
            }
        }
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Links are read back from the arguments at click time, not cached when the view
                // is created.
                ArrayList<Enlace> enlaces = getArguments().getParcelableArrayList("enlaces");
                // Exactly one link is handled in place; zero or several go to the chooser in the
                // else branch.
                if(enlaces.size() == 1) {
                    // The session is looked up on each click, so choosing between local playback
                    // and casting follows whatever device is connected at that moment.
                    final CastSession castSession =
                            CastContext.getSharedInstance(PeliculaActivity.activity).getSessionManager().getCurrentCastSession();
                    if (castSession == null) {
                        // Without a Cast session, the unresolved URL goes straight to
                        // PlayerActivity; LinkResolver is not used on this path.
                        PlayerActivity.start(v.getContext(), "0", enlaces.get(0).url, getArguments().getString("nombre"), getArguments().getString("imagen"), "", 0, 2);
                    } else {
                        // The dialog is indeterminate and cancelable, and it is dismissed on each
                        // outcome below: load result, missing media client, or resolver error.
                        final ProgressDialog progressDialog = ProgressDialog.show(PeliculaActivity.activity, "Cast", "Enviando...", true);
                        progressDialog.setCancelable(true);
                        // LinkResolver starts its work in its constructor, so creating it is all
                        // that is needed; the listener then receives either a playable URI or
                        // onError.
                        new LinkResolver(Uri.parse(enlaces.get(0).url), new LinkResolver.LinkListener() {
                            @Override
                            public void onResolved(Uri uri) {
                                // The receiver shows the movie name as the title and the "imagen"
                                // argument as the one image.
                                MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                                mediaMetadata.putString(MediaMetadata.KEY_TITLE, getArguments().getString("nombre"));
                                mediaMetadata.addImage(new WebImage(Uri.parse(getArguments().getString("imagen"))));


                                // The resolved URI is sent as a buffered stream with content type
                                // video/mp4, whatever extension the resolver matched.
                                MediaInfo mediaInfo = new MediaInfo.Builder(uri.toString())
                                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                        .setContentType("video/mp4")
                                        .setMetadata(mediaMetadata)
                                        .build();

                                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

                                if (remoteMediaClient != null) {
                                    // load returns a pending result whose callback casts the
                                    // Result to MediaChannelResult. Expanded controls open only on
                                    // success; on failure the dialog just closes and no message is
                                    // shown.
                                    remoteMediaClient.load(mediaInfo).setResultCallback(
                                            new ResultCallback() {
                                                @Override
                                                public void onResult(Result result) {
                                                    RemoteMediaClient.MediaChannelResult mediaChannelResult = (RemoteMediaClient.MediaChannelResult) result;
                                                    progressDialog.dismiss();
                                                    if (mediaChannelResult.getStatus().isSuccess()) {
                                                        PeliculaActivity.activity.startActivity(new Intent(PeliculaActivity.activity, ExpandedControlsActivity.class));
                                                    }
                                                }
                                            });
                                } else {
                                    // No remote media client: nothing can be sent.
                                    progressDialog.dismiss();
                                }
                            }

                            @Override
                            public void onError() {
                                progressDialog.dismiss();
                                // Resolver failure while casting: an alert titled with link_error,
                                // whose Ok button only closes it.
                                new AlertDialog.Builder(PeliculaActivity.activity)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).setTitle(getString(R.string.link_error)).create().show();
                            }
                        });
                    }
                } else {
                    Intent intent = new Intent(PeliculaActivity.activity, EnlacesActivity.class);
                    intent.putExtra("enlaces", enlaces);
                    intent.putExtra("nombre", getArguments().getString("nombre"));
                    intent.putExtra("imagen", getArguments().getString("imagen"));
                    intent.putExtra("tipo", 1);
                    startActivity(intent);
                }
            }
        });
        btnDescargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Enlace> enlaces = getArguments().getParcelableArrayList("enlaces");
                if(enlaces.size() == 1) {
                    // Download resolves the link the same way, but nothing is copied or opened
                    // until the user confirms the dialog.
                    new LinkResolver(Uri.parse(enlaces.get(0).url), new LinkResolver.LinkListener() {
                        @Override
                        public void onResolved(final Uri uri) {
                            new AlertDialog.Builder(PeliculaActivity.activity)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                            ClipboardManager clipboard = (ClipboardManager) PeliculaActivity.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                            // The clip label is the movie name and its text is the
                                            // resolved URL. The copy happens before startActivity,
                                            // so the link is already on the clipboard even if
                                            // opening it fails.
                                            ClipData clip = ClipData.newPlainText(getArguments().getString("nombre"), uri.toString());
                                            clipboard.setPrimaryClip(clip);
                                            // Hands the resolved URI to whichever app handles
                                            // ACTION_VIEW for it.
                                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                        }
                                    }).setTitle(getString(R.string.link_copiado)).create().show();
                        }

                        @Override
                        public void onError() {
                            new AlertDialog.Builder(PeliculaActivity.activity)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                        }
                                    }).setTitle(getString(R.string.link_copiado_error)).create().show();
                        }
                    });
                } else {
                    // Same chooser as for Play, but with tipo 2 instead of 1, which marks the
                    // download action.
                    Intent intent = new Intent(PeliculaActivity.activity, EnlacesActivity.class);
                    intent.putExtra("enlaces", enlaces);
                    intent.putExtra("nombre", getArguments().getString("nombre"));
                    intent.putExtra("imagen", getArguments().getString("imagen"));
                    intent.putExtra("tipo", 2);
                    startActivity(intent);
                }
            }
        });
        poster1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the size segment "w185" for "w500" so the viewer gets a larger image, e.g.
                // ".../t/p/w185/a.jpg" becomes ".../t/p/w500/a.jpg". A URL without "w185" is
                // passed unchanged. posters[1] matches the image loaded into poster1 above.
                ImagenActivity.start(PeliculaActivity.activity, getArguments().getString("nombre"), posters[1].replace("w185", "w500"));
            }
        });
        poster2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagenActivity.start(PeliculaActivity.activity, getArguments().getString("nombre"), posters[0].replace("w185", "w500"));
            }
        });
        poster3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagenActivity.start(PeliculaActivity.activity, getArguments().getString("nombre"), posters[2].replace("w185", "w500"));
            }
        });
        return rootView;
    }
}
