/* Stand-in for Google Cast's MediaInfo, which no registry serves: what to play on the cast device
 * (content id/URL, stream type, MIME type, metadata), made with the builder a_2. */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    public final String contentId;
    public final int streamType;
    public final String contentType;
    public final MediaMetadata metadata;

    private MediaInfo(a_2 builder) {
        contentId = builder.contentId;
        streamType = builder.streamType;
        contentType = builder.contentType;
        metadata = builder.metadata;
    }

    /** Builder. */
    public static class a_2 {
        private final String contentId;
        private int streamType = -1; // invalid until set
        private String contentType;
        private MediaMetadata metadata;

        public a_2(String contentId) {
            if (contentId == null || contentId.isEmpty()) {
                throw new IllegalArgumentException("content ID cannot be empty");
            }
            this.contentId = contentId;
        }

        /** setStreamType. */
        public a_2 a(int streamType) {
            if (streamType < -1 || streamType > STREAM_TYPE_LIVE) {
                throw new IllegalArgumentException("invalid stream type");
            }
            this.streamType = streamType;
            return this;
        }

        /** setContentType. */
        public a_2 a(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** setMetadata. */
        public a_2 a(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        /** build. */
        public MediaInfo a() {
            return new MediaInfo(this);
        }
    }
}
