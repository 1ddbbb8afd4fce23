/* Stand-in for Google Play services' Status, which no registry serves: a status code, success when <= 0. */
package com.google.android.gms.common.api;

public final class Status implements f {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    /** isSuccess. */
    public boolean a() {
        return code <= 0;
    }
}
