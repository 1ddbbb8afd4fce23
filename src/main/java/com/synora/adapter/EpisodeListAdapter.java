/*
 * Feeds an expandable list in which each group is a season and each child is one of its episodes,
 * both read straight from groups by position. Tapping an episode checks for a current Cast
 * session. Without one it starts PlayerActivity. With one it shows a progress dialog, resolves the
 * episode URL through LinkResolver, loads the resolved stream with the poster as its image on the
 * remote player, and opens ExpandedControlsActivity once loading succeeds. getChild and getGroup
 * return null and every id is 0, so callers must not rely on them.
 */
package com.synora.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.synora.LinkResolver;
import com.synora.PlayerActivity;
import com.synora.cast.ExpandedControlsActivity;
import com.synora.model.SeasonItem;
import com.synora.model.Episode;

import java.util.List;

public final class EpisodeListAdapter extends BaseExpandableListAdapter {
    /**
     * Public and read on every call; after changing it, the owner must call notifyDataSetChanged
     * for the list to catch up.
     */
    public List<SeasonItem> groups;
    private Context context;
    private LayoutInflater inflater;
    private String posterUrl;

    public EpisodeListAdapter(Context context, List<SeasonItem> categories, String poster) {
        this.context = context;
        this.groups = categories;
        posterUrl = poster;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View vista, ViewGroup parent) {
        // Captured for the click listener, which is replaced on every bind so that a recycled row
        // plays the episode it now shows.
        final Episode episode = this.groups.get(groupPosition).episodios.get(childPosition);
        View v = vista;

        if (v == null) {
            v = inflater.inflate(com.synora.R.layout.episodio, null);
        }

        TextView title = (TextView) v.findViewById(com.synora.R.id.textView1);
        title.setText(episode.titulo);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at tap time, so starting or ending a Cast session is picked up without
                // rebinding the rows.
                final CastSession castSession = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();

                if (castSession == null) {
                    // With no session, the episode plays locally with its id, URL and title.
                    PlayerActivity.start(v.getContext(), episode.id, episode.url, episode.titulo, "", "", 0, 3);
                } else {
                    // Dismissed when the load result comes back, when nothing can be sent and when
                    // the link does not resolve. It is also cancelable.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "Cast", "Enviando...", true);
                    progressDialog.setCancelable(true);
                    // The resolved URI arrives in onResolved; a failure comes through onError.
                    new LinkResolver(Uri.parse(episode.url), new LinkResolver.LinkListener() {
                        @Override
                        public void onResolved(Uri uri) {
                            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                            mediaMetadata.putString(MediaMetadata.KEY_TITLE, episode.titulo);
                            // The same poster, given to the constructor, is used as the image for
                            // every episode of the show.
                            mediaMetadata.addImage(new WebImage(Uri.parse(posterUrl)));
                            // The content type is fixed to MP4 and the stream type to buffered,
                            // whatever the resolved link serves.
                            MediaInfo mediaInfo = new MediaInfo.Builder(uri.toString())
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setContentType("video/mp4")
                                    .setMetadata(mediaMetadata)
                                    .build();
                            // When there is no remote client, the dialog is closed and nothing is
                            // sent.
                            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                            if (remoteMediaClient != null) {
                                remoteMediaClient.load(mediaInfo).setResultCallback(new ResultCallback() {
                                    @Override
                                    public void onResult(Result result) {
                                        // The dialog closes whether loading worked or not; the
                                        // expanded controls open only on success.
                                        RemoteMediaClient.MediaChannelResult channelResult = (RemoteMediaClient.MediaChannelResult) result;
                                        progressDialog.dismiss();
                                        if (channelResult.getStatus().isSuccess()) {
                                            Intent i = new Intent(context, ExpandedControlsActivity.class);
                                            context.startActivity(i);
                                        }
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError() {
                            // Closes the progress dialog first, then shows an alert titled with
                            // the link_error string whose Ok button just dismisses it.
                            progressDialog.dismiss();
                            new AlertDialog.Builder(context)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setTitle(context.getString(com.synora.R.string.link_error))
                                    .create()
                                    .show();
                        }
                    });
                }
            }
        });

        return v;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // Throws if groupPosition is outside groups.
        return this.groups.get(groupPosition).episodios.size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public final int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public final void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public final void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(com.synora.R.layout.categoria, null);
        }

        TextView title = (TextView) v.findViewById(com.synora.R.id.textView1);
        TextView subtitle = (TextView) v.findViewById(com.synora.R.id.textView2);
        final SeasonItem group = this.groups.get(groupPosition);
        title.setText(group.nombre);
        // E.g. a season with 12 episodes shows "(12 Episodios)". Visibility is set on every bind,
        // so a recycled view shows the subtitle whatever its earlier state.
        subtitle.setText("(" + group.episodios.size() + " Episodios)");
        subtitle.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public final boolean hasStableIds() {
        // Every id is 0, so stable ids cannot be claimed.
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child taps are handled by the click listener set on each row view in getChildView, not
        // through the list's child-click callback.
        return false;
    }
}
