/* Stand-in for Google Play services' Status, which no registry serves: a status code, success when <= 0. */
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code <= 0;
    }
}
