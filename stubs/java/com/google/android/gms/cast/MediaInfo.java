/* Stand-in for Google Cast's MediaInfo, which no registry serves: what to play on the cast device
 * (content id/URL, stream type, MIME type, metadata), made with its Builder. */
package com.google.android.gms.cast;

/**
 * Keeps the values its Builder was given in public final fields, while Google Cast's own MediaInfo
 * keeps them private and exposes them through getters such as getContentId and getStreamType.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    public final String contentId;
    public final int streamType;
    public final String contentType;
    public final MediaMetadata metadata;

    private MediaInfo(Builder builder) {
        contentId = builder.contentId;
        streamType = builder.streamType;
        contentType = builder.contentType;
        metadata = builder.metadata;
    }

    public static class Builder {
        private final String contentId;
        private int streamType = -1; // invalid until set
        private String contentType;
        private MediaMetadata metadata;

        public Builder(String contentId) {
            if (contentId == null || contentId.isEmpty()) {
                throw new IllegalArgumentException("content ID cannot be empty");
            }
            this.contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            if (streamType < -1 || streamType > STREAM_TYPE_LIVE) {
                throw new IllegalArgumentException("invalid stream type");
            }
            this.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
