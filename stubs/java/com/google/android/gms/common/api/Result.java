/* Stand-in for Google Play services' Result, which no registry serves:
 * marker for the outcome of an API call. */
package com.google.android.gms.common.api;

public interface Result {
}
