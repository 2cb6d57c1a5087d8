/* Stand-in for the Facebook SDK (share): SharePhoto, one photo of a photo share. */
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto {
    private SharePhoto() {
    }

    public static final class Builder {
        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public Builder setCaption(String caption) {
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto();
        }
    }
}
