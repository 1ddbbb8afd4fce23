package com.synora.model;

import java.util.List;

/**
 * A season of a series with its episodes.
 */
public final class SeasonItem {
    public final String nombre;
    public final List<Episode> episodios;

    public SeasonItem(String nombre, List<Episode> episodios) {
        this.nombre = nombre;
        this.episodios = episodios;
    }
}
