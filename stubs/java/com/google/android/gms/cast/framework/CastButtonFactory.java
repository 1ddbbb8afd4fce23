/* Stand-in for Google Cast's CastButtonFactory, which no registry serves:
 * the cast button only appears when a cast device is found, and there is none here. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;

public class CastButtonFactory {
    public static void setUpMediaRouteButton(Context context, Menu menu) {
        // no cast device, so no button is added
    }
}
