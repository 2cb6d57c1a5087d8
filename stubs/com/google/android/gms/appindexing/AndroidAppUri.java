/*
 * Stand-in for Google Play services App Indexing: AndroidAppUri, an
 * android-app://package[/scheme/host/path...] referrer, split into the package and the deep link.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

import java.util.List;

public final class AndroidAppUri {
    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (uri == null || !"android-app".equals(uri.getScheme()) || uri.getAuthority() == null) {
            throw new IllegalArgumentException("Not an android-app URI: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getAuthority();
    }

    /** scheme://host/rest?query#fragment from the path, or null when the URI names only the package. */
    public Uri getDeepLinkUri() {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) return null;
        Uri.Builder builder = new Uri.Builder().scheme(segments.get(0));
        if (segments.size() > 1) {
            builder.authority(segments.get(1));
            for (int i = 2; i < segments.size(); i++) builder.appendPath(segments.get(i));
        }
        builder.encodedQuery(uri.getEncodedQuery());
        builder.encodedFragment(uri.getEncodedFragment());
        return builder.build();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
