/* Stand-in for the Facebook SDK (share): ShareLinkContent, a link to share (its builder setters by the names the code uses). */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private final String title;
    private final String description;
    private final Uri contentUrl;
    private final Uri imageUrl;

    private ShareLinkContent(Builder b) {
        title = b.title;
        description = b.description;
        contentUrl = b.contentUrl;
        imageUrl = b.imageUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static final class Builder {
        private String title;
        private String description;
        private Uri contentUrl;
        private Uri imageUrl;

        /** setContentTitle(String). */
        public Builder ˊ(String title) {
            this.title = title;
            return this;
        }

        /** setContentDescription(String). */
        public Builder ॱ(String description) {
            this.description = description;
            return this;
        }

        /** setContentUrl(Uri). */
        public Builder ˋ(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        /** setImageUrl(Uri). */
        public Builder ॱ(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
