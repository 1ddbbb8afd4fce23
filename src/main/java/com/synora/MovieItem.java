/*
 * An immutable record of one catalogue movie, holding its ids, texts and image URLs as given to
 * the constructor, with no checks or conversion of any field.
 */
package com.synora;

/**
 * A movie in the catalogue grid.
 */
public final class MovieItem {
    final String id;
    final String title;
    final String posterUrl;
    final String backdropUrl;
    final String genre;
    final String year;
    final String rating;
    final String tmdbId;

    public MovieItem(String id, String title, String posterUrl, String backdropUrl, String genre, String year, String rating, String tmdbId) {
        this.id = id;
        this.title = title;
        this.posterUrl = posterUrl;
        this.backdropUrl = backdropUrl;
        this.genre = genre;
        this.year = year;
        this.rating = rating;
        this.tmdbId = tmdbId;
    }
}
