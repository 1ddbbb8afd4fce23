/*
 * Binds a mixed list of ChannelItem rows and SectionHeader rows to a RecyclerView and picks the
 * channel row layout from a mode string. It also handles a tap on a channel. The channel plays
 * locally through PlayerActivity, or it is sent to a Google Cast receiver when a cast session is
 * active. A title filter works in place on the shared items list and keeps an unfiltered snapshot
 * in allItems, which restoreUnfiltered copies back after each tap. Each row's favorite button
 * toggles the item's flag and stores the set of favorite ids under the "favoritos" preference.
 */
package com.synora;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.synora.cast.ExpandedControlsActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Snapshot of the full list, taken by the first filter call; an empty list means no snapshot
     * exists yet.
     */
    List<Object> allItems;
    /**
     * Read on every bind; when false, the favorite button is hidden on rows whose layout has one.
     */
    boolean showFavoriteIcons;
    /**
     * Set by filter and cleared by restoreUnfiltered once the snapshot is copied back; the tap
     * handler reads it to decide whether the holder's position must be remapped.
     */
    private boolean filtered;
    /**
     * Held by reference. ChannelListFragment passes its own channels list, keeps adding rows to it
     * and reads it in its span lookup, so the in-place changes that filter makes show up there
     * too.
     */
    List<Object> items;
    /**
     * Compared with "lista" and "tabla" to choose the channel row layout, and any other value
     * gives canal_lista; "lista_sencilla" also makes a local play finish the host activity.
     */
    private String layoutMode;

    public ChannelAdapter(Activity activity, List<Object> items, String layoutMode) {
        this.allItems = new ArrayList<>();
        this.showFavoriteIcons = true;
        this.filtered = false;
        this.items = items;
        this.layoutMode = layoutMode;
        this.activity = activity;
    }

    /**
     * With no activity, a tap in "lista_sencilla" mode finishes nothing, because the finish call
     * checks for null.
     */
    public ChannelAdapter(List<Object> items, String layoutMode) {
        this.allItems = new ArrayList<>();
        this.showFavoriteIcons = true;
        this.filtered = false;
        this.items = items;
        this.layoutMode = layoutMode;
        this.activity = null;
    }

    @Override
    public final int getItemViewType(int index) {
        return this.items.get(index) instanceof ChannelItem ? 1 : 2;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Channel rows inflate from the app context, while headers use the parent's context;
        // attachToRoot is false because the RecyclerView attaches the rows itself.
        if (viewType == 1) {
            View inflatedView;
            if (this.layoutMode.equals("lista")) {
                inflatedView = LayoutInflater.from(MainActivity.appContext).inflate(R.layout.canal_ancho, parent, false);
            } else if (this.layoutMode.equals("tabla")) {
                inflatedView = LayoutInflater.from(MainActivity.appContext).inflate(R.layout.canal, parent, false);
            } else {
                inflatedView = LayoutInflater.from(MainActivity.appContext).inflate(R.layout.canal_lista, parent, false);
            }
            holder = new ChannelViewHolder(inflatedView);
        } else {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.categoria, parent, false);
            holder = new HeaderViewHolder(inflatedView);
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 1) {
            ChannelItem item = (ChannelItem) this.items.get(position);
            ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
            // The holder keeps its bind position and ids so that its click listener, created once
            // per holder, acts on whichever item was bound last.
            channelHolder.position = position;
            channelHolder.item = item;
            channelHolder.imageUrl = item.imageUrl;
            channelHolder.streamUrl = item.streamUrl;
            channelHolder.channelId = item.id;

            channelHolder.titleView.setText(item.title);
            channelHolder.subtitleView.setText(item.description);

            // nextProgram must not be null; an empty string hides the line instead of showing a
            // bare "Siguiente:" label.
            if (item.nextProgram.equals("")) {
                channelHolder.nextView.setVisibility(View.GONE);
            } else {
                channelHolder.nextView.setVisibility(View.VISIBLE);
                channelHolder.nextView.setText("Siguiente: " + item.nextProgram);
            }

            // Some layouts have no favorite button, so every use of it is null-checked; the icon
            // is reset on each bind because holders are recycled across items.
            if (this.showFavoriteIcons) {
                if (channelHolder.favoriteButton != null) {
                    if (item.favorite) {
                        channelHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_orange_36dp);
                    } else {
                        channelHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_black_36dp);
                    }
                    channelHolder.favoriteButton.setVisibility(View.VISIBLE);
                }
            } else if (channelHolder.favoriteButton != null) {
                channelHolder.favoriteButton.setVisibility(View.GONE);
            }

            // A TextView runs a marquee only while it is selected, so this lets long texts scroll
            // in layouts that ellipsize with a marquee.
            channelHolder.subtitleView.setSelected(true);
            channelHolder.nextView.setSelected(true);

            // An empty URL skips Picasso entirely; items built by ChannelListFragment never have
            // one, because it substitutes a default image.
            if (!item.imageUrl.isEmpty()) {
                com.squareup.picasso.Picasso.with(MainActivity.appContext).load(item.imageUrl).into(channelHolder.logoView, null);
            }
        } else {
            // Any item that is not a channel must be a SectionHeader here, or the cast fails.
            SectionHeader header = (SectionHeader) this.items.get(position);
            ((HeaderViewHolder) holder).titleView.setText(header.title);
        }
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns whether a filter was active. If the snapshot is empty, nothing is copied back and
     * the filtered flag stays set, so a later call returns true again.
     */
    public final boolean restoreUnfiltered() {
        boolean wasFiltered = this.filtered;
        if (wasFiltered) {
            if (this.allItems.size() > 0) {
                this.items.clear();
                this.items.addAll(this.allItems);
                notifyDataSetChanged();
                this.filtered = false;
            }
        }
        return wasFiltered;
    }

    public final void filter(String query) {
        // Only the first call takes the snapshot, so every later query filters the full list
        // rather than the previous result. Example: for items [Header, "Cine", "Deportes"], the
        // query "cin" keeps only "Cine", and headers are always dropped.
        if (this.allItems.size() == 0) {
            this.allItems.addAll(this.items);
        }

        this.filtered = true;
        this.items.clear();

        // Both sides are lowercased with the default locale, which gives a case-insensitive
        // substring match.
        String lowerCase = query.toLowerCase();

        for (Object next : this.allItems) {
            if (next instanceof ChannelItem && ((ChannelItem) next).title.toLowerCase().contains(lowerCase)) {
                this.items.add(next);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Caches a channel row's views and the item last bound to it; its listeners are set once here
     * and read the holder fields when a click happens.
     */
    final class ChannelViewHolder extends RecyclerView.ViewHolder {
        public ChannelItem item;
        public String channelId;
        public TextView titleView;
        public TextView subtitleView;
        public TextView nextView;
        public ImageView logoView;
        public String imageUrl;
        public String streamUrl;
        public ImageView favoriteButton;
        public int position;

        public ChannelViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.textView1);
            this.subtitleView = view.findViewById(R.id.textView2);
            this.nextView = view.findViewById(R.id.textView3);
            this.logoView = view.findViewById(R.id.imageView1);
            this.favoriteButton = view.findViewById(R.id.btnFavoritos);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // In a filtered list the bound position indexes the filtered items, so it is
                    // remapped to the item's index in the full snapshot before PlayerActivity
                    // receives it. Example: with full list [Header, A, B] filtered to [B],
                    // position 0 becomes 2; an id that is not found gives 0.
                    if (ChannelAdapter.this.filtered) {
                        int index;

                        ChannelViewHolder holder = ChannelViewHolder.this;
                        ChannelAdapter adapter = ChannelAdapter.this;
                        String targetId = ChannelViewHolder.this.item.id;

                        int i = 0;

                        // Find the channel's position in the unfiltered list
                        while (true) {
                            if (i >= adapter.allItems.size()) {
                                index = 0;
                                break;
                            }

                            if ((adapter.allItems.get(i) instanceof ChannelItem) && ((ChannelItem) adapter.allItems.get(i)).id == targetId) {
                                index = i;
                                break;
                            }

                            ++i;
                        }

                        holder.position = index;
                    }

                    // A non-null current cast session sends playback to the receiver; otherwise
                    // the channel plays on the device.
                    final CastSession session = MainActivity.sessionManager.getCurrentCastSession();

                    if (session == null) {
                        PlayerActivity.start(view.getContext(), ChannelViewHolder.this.item.id, ChannelViewHolder.this.item.streamUrl, ChannelViewHolder.this.item.title, ChannelViewHolder.this.item.imageUrl, ChannelViewHolder.this.item.info, ChannelViewHolder.this.position);

                        if (ChannelAdapter.this.layoutMode.equals("lista_sencilla") && ChannelAdapter.this.activity != null) {
                            ChannelAdapter.this.activity.finish();
                        }
                    } else {
                        // The indeterminate, cancelable dialog is dismissed when the load result
                        // arrives or when the session has no media client.
                        final ProgressDialog loadingDialog = ProgressDialog.show(MainActivity.appContext, "Cast", "Enviando...", true);
                        loadingDialog.setCancelable(true);

                        String url = ChannelViewHolder.this.item.streamUrl;
                        // Streams under Utils.baseUrl get Utils.extraParams prepended before they
                        // are sent; other URLs are sent as they are.
                        if (ChannelViewHolder.this.item.streamUrl.startsWith(Utils.baseUrl)) {
                            url = Utils.extraParams + ChannelViewHolder.this.item.streamUrl;
                        }

                        MediaMetadata metadata = new MediaMetadata(2);
                        metadata.putString(MediaMetadata.KEY_TITLE, ChannelViewHolder.this.item.title);
                        metadata.addImage(new WebImage(Uri.parse(ChannelViewHolder.this.item.imageUrl)));

                        // Sent as a live stream with the HLS playlist MIME type, with the channel
                        // title and image as its metadata.
                        final MediaInfo mediaInfo = new MediaInfo.Builder(url)
                                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                                .setContentType("application/x-mpegURL")
                                .setMetadata(metadata)
                                .build();

                        RemoteMediaClient remoteMediaClient;
                        // If the session has no remote media client, nothing is sent, and the
                        // dialog and filter are cleared as after a send.
                        if ((remoteMediaClient = session.getRemoteMediaClient()) == null) {
                            loadingDialog.dismiss();
                            ChannelAdapter.this.restoreUnfiltered();
                            return;
                        }

                        // The callback dismisses the dialog whatever the outcome and opens the
                        // expanded cast controls only on success.
                        remoteMediaClient.load(mediaInfo).setResultCallback(new ResultCallback()
                        {
                            @Override
                            public final void onResult(Result result) {
                                RemoteMediaClient.MediaChannelResult mediaResult = (RemoteMediaClient.MediaChannelResult) result;
                                loadingDialog.dismiss();
                                if (mediaResult.getStatus().isSuccess()) {
                                    MainActivity.appContext.startActivity(new Intent(MainActivity.appContext, ExpandedControlsActivity.class));
                                }
                            }
                        });
                    }

                    // Runs as soon as the tap is handled, without waiting for the cast result, so
                    // the full list is back before the next tap.
                    ChannelAdapter.this.restoreUnfiltered();
                }
            });

            // A long press on the row acts as a tap on its favorite button and returns true to
            // consume the event; rows without the button return false.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    if (ChannelViewHolder.this.favoriteButton != null) {
                        ChannelViewHolder.this.favoriteButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

            if (this.favoriteButton != null) {
                this.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Passing false lets each of the two animations keep its own interpolator
                        // instead of sharing one.
                        AnimationSet animationSet = new AnimationSet(false);

                        // RELATIVE_TO_SELF with 0.5 centres both animations on the button. It spins
                        // 360° over 750 ms while growing to 1.2× over 500 ms.
                        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(750);
                        rotateAnimation.setFillAfter(true);

                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(500);

                        animationSet.addAnimation(rotateAnimation);
                        animationSet.addAnimation(scaleAnimation);
                        ChannelViewHolder.this.favoriteButton.startAnimation(animationSet);

                        Set<String> favorites;

                        // Flips the flag and icon, then writes an updated copy of the id set (the
                        // stored set must not be modified) under "favoritos", the key
                        // ChannelListFragment reads to pin favorites.
                        if (ChannelViewHolder.this.item.favorite) {
                            ChannelViewHolder.this.item.favorite = false;
                            ChannelViewHolder.this.favoriteButton.setImageResource(R.drawable.ic_favorite_black_36dp);

                            favorites = new HashSet<String>(MainActivity.prefs.getStringSet("favoritos", new HashSet<String>()));
                            favorites.remove(ChannelViewHolder.this.item.id);

                            MainActivity.prefs.edit().putStringSet("favoritos", favorites).apply();
                        } else {
                            ChannelViewHolder.this.item.favorite = true;
                            ChannelViewHolder.this.favoriteButton.setImageResource(R.drawable.ic_favorite_orange_36dp);

                            favorites = new HashSet<String>(MainActivity.prefs.getStringSet("favoritos", new HashSet<String>()));
                            favorites.add(ChannelViewHolder.this.item.id);

                            MainActivity.prefs.edit().putStringSet("favoritos", favorites).apply();
                        }

                        // Sent on every toggle, in either direction.
                        MainActivity.tracker.send(new HitBuilders.EventBuilder().setCategory("Botones").setAction("Favoritos").build());
                    }
                });
            }
        }
    }

    /**
     * Holds only the title view of a section header row.
     */
    final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.textView1);
        }
    }
}
