/* Stand-in for Google Play services' GoogleApiAvailability, which no registry serves:
 * reports the services as present and builds the "services missing" dialog for resolvable errors. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 (SUCCESS): the stand-in is the services. */
    public int isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return 0;
    }

    /** SERVICE_MISSING, VERSION_UPDATE_REQUIRED, DISABLED and INVALID are. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /** A dialog saying the services are missing, or null when the error is not user-resolvable. */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode,
                    DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("This app needs Google Play services, which are missing from your device.")
                .setPositiveButton("Get Google Play services", (dialog, which) -> {
                    try {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms")), requestCode);
                    } catch (ActivityNotFoundException ignored) {
                        // no store to send the user to
                    }
                })
                .setOnCancelListener(cancelListener)
                .create();
    }
}
