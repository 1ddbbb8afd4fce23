package com.synora.model;

/**
 * A programme guide row: start time and programme name.
 */
public final class EpgItem {
    public final String hora;
    public final String programa;

    public EpgItem(String hora, String programa) {
        this.hora = hora;
        this.programa = programa;
    }
}
