/* Stand-in for Google Cast's Session, which no registry serves:
 * the base type of sessions with a cast device. */
package com.google.android.gms.cast.framework;

public abstract class Session {
    Session() {
    }
}
