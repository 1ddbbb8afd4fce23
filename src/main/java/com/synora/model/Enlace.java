/*
 * A movie link that can be packed into a Parcel and rebuilt from one, keeping its three strings in
 * a fixed order.
 */
package com.synora.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One link to a movie: its URL, quality text and language ("Latino", "Español" or other).
 */
public final class Enlace implements Parcelable {
    public final String url;
    public final String calidad;
    public final String lenguaje;

    public Enlace(String url, String calidad, String lenguaje) {
        this.url = url;
        this.calidad = calidad;
        this.lenguaje = lenguaje;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are packed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order url, quality, language must match the read order in createFromParcel, or
        // the fields are swapped on the way back.
        out.writeString(url);
        out.writeString(calidad);
        out.writeString(lenguaje);
    }

    public static final Creator<Enlace> CREATOR = new Creator<Enlace>() {
        @Override
        public Enlace createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads come back in the
            // order they were written.
            return new Enlace(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Enlace[] newArray(int size) {
            return new Enlace[size];
        }
    };
}
