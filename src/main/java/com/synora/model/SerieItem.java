/*
 * An immutable record of one catalogue series with its ids, names, image URLs and rating, stored
 * exactly as the constructor receives them.
 */
package com.synora.model;

/**
 * A series in the catalogue grid.
 */
public final class SerieItem {
    /**
     * Every field is set once by the constructor and never changed.
     */
    public final String id;
    public final String nombre;
    public final String alias;
    public final String poster;
    public final String backdrop;
    public final String calificacion;

    public SerieItem(String id, String nombre, String alias, String poster, String backdrop, String calificacion) {
        this.id = id;
        this.nombre = nombre;
        this.alias = alias;
        this.poster = poster;
        this.backdrop = backdrop;
        this.calificacion = calificacion;
    }
}
