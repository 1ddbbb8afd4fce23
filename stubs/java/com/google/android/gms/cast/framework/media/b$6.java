/* Stand-in for Google Cast's stop request of RemoteMediaClient (obfuscated name "b$6", kept as a
 * top-level class), which no registry serves: run by its client, it stops and clears the loaded media. */
package com.google.android.gms.cast.framework.media;

public class b$6 {
    final b client;
    private final Object apiClient;

    public b$6(b client, Object apiClient) {
        this.client = client;
        this.apiClient = apiClient;
    }

    void a() {
        if (apiClient != client.a) {
            throw new IllegalStateException("API client does not belong to this RemoteMediaClient");
        }
        client.stopAndClear();
    }
}
