package com.synora.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An M3U playlist as the picker shows it: name, URL and whether it is the default one. It travels
 * between activities as the "lista" extra.
 */
public final class Lista implements Parcelable {
    /**
     * URL of the built-in main list that ListasActivity puts first once the app is unlocked.
     */
    public static final String URL_PRINCIPAL = "http://lists.example";

    public String nombre;
    public String url;
    public boolean porDefecto;

    public Lista(String nombre, String url, boolean porDefecto) {
        this.nombre = nombre;
        this.url = url;
        this.porDefecto = porDefecto;
    }

    /**
     * True for the built-in main list, which is never stored in the "listas" preference.
     */
    public boolean esPrincipal() {
        return URL_PRINCIPAL.equals(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(nombre);
        out.writeString(url);
        out.writeInt(porDefecto ? 1 : 0);
    }

    public static final Creator<Lista> CREATOR = new Creator<Lista>() {
        @Override
        public Lista createFromParcel(Parcel in) {
            return new Lista(in.readString(), in.readString(), in.readInt() == 1);
        }

        @Override
        public Lista[] newArray(int size) {
            return new Lista[size];
        }
    };
}
