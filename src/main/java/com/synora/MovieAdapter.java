/*
 * Binds movie items to grid cells or list rows and narrows them by title. The adapter shows the
 * list it was given, which is the same object the fragment fills. allMovies holds a full copy
 * taken on the first filter call, and filter rebuilds the shown list from that copy. Tapping a
 * cell opens PeliculaActivity for the movie currently bound to it.
 */
package com.synora;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class MovieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<MovieItem> movies;
    /**
     * Snapshot used by filter, empty until the first filter call and filled only while it is
     * empty.
     */
    List<MovieItem> allMovies = new ArrayList<>();
    private String mode;

    public MovieAdapter(List<MovieItem> movies, String mode) {
        this.movies = movies;
        this.mode = mode;
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    final class MovieViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView ratingView;
        public ImageView posterView;
        /**
         * Set in onBindViewHolder and read when tapped, so a recycled holder opens whichever movie
         * it currently shows.
         */
        public MovieItem movie;
        public String imageUrl;
        public String backdropUrl;
        public String movieId;

        public MovieViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView1);
            subtitleView = (TextView) itemView.findViewById(R.id.textView2);
            ratingView = (TextView) itemView.findViewById(R.id.textView3);
            posterView = (ImageView) itemView.findViewById(R.id.imageView1);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PeliculaActivity.start(v.getContext(), movie.id, movie.title, movie.posterUrl, movie.tmdbId);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Mode "lista" selects the row layout; any other mode uses the grid cell layout.
        if(this.mode.equals("lista")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pelicula_lista, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pelicula, parent, false);
        }
        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final MovieItem movie = movies.get(i);
        MovieViewHolder holder = (MovieViewHolder) viewHolder;
        holder.movie = movie;
        holder.imageUrl = movie.posterUrl;
        holder.backdropUrl = movie.backdropUrl;
        holder.movieId = movie.id;
        holder.titleView.setText(movie.title);
        holder.titleView.setSelected(true);
        holder.subtitleView.setText(movie.year + " " + movie.genre);
        // ratingView may be absent from the inflated layout, hence the null checks. A rating of
        // "0" is shown as blank instead of the digit.
        if(holder.ratingView != null && !movie.rating.equals("0")) {
            holder.ratingView.setText(movie.rating);
        } else if(holder.ratingView != null) {
            holder.ratingView.setText("");
        }
        com.squareup.picasso.Picasso.with(MainActivity.appContext).load(movie.posterUrl).into(holder.posterView, null);
    }

    public void filter(String query) {
        // With 10 movies, filter("Ab") copies all 10 into allMovies, then keeps those whose
        // lowercased title contains "ab". A later filter("") restores all 10, because every title
        // contains the empty string.
        if(allMovies.size() == 0) {
            allMovies.addAll(movies);
        }
        movies.clear();
        query = query.toLowerCase();
        for(MovieItem movie : allMovies) {
            if (movie.title.toLowerCase().contains(query)) {
                movies.add(movie);
            }
        }
        notifyDataSetChanged();
    }
}
