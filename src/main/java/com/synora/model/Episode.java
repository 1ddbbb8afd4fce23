package com.synora.model;

/**
 * An episode: its id, title and video URL.
 */
public final class Episode {
    public final String id;
    public final String titulo;
    public final String url;

    public Episode(String id, String titulo, String url) {
        this.id = id;
        this.titulo = titulo;
        this.url = url;
    }
}
