/* Stand-in for the Facebook SDK (share): ShareLinkContent, a link to share (its builder setters by the names the code uses). */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private ShareLinkContent() {
    }

    public static final class Builder {
        /** setContentTitle(String). */
        public Builder ˊ(String title) {
            return this;
        }

        /** setContentDescription(String). */
        public Builder ॱ(String description) {
            return this;
        }

        /** setContentUrl(Uri). */
        public Builder ˋ(Uri contentUrl) {
            return this;
        }

        /** setImageUrl(Uri). */
        public Builder ॱ(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
