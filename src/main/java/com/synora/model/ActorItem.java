package com.synora.model;

/**
 * A cast member: name, character and photo URL.
 */
public final class ActorItem {
    public final String nombre;
    public final String personaje;
    public final String foto;

    public ActorItem(String nombre, String personaje, String foto) {
        this.nombre = nombre;
        this.personaje = personaje;
        this.foto = foto;
    }
}
