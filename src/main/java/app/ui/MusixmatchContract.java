package app.ui;

import android.net.Uri;
import android.provider.BaseColumns;

public class MusixmatchContract {

	/** The Constant authority. */
	public static final String authority = MxmApplication.getProviderAuthority();

    /** The Constant baseUri. */
    private static final Uri baseUri = Uri.parse("content://" + authority);

    /**
     * The Class TranslationsTable.
     */
    public static class TranslationsTable implements BaseColumns {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("translations").build();

        /**
         * Builds the uri.
         *
         * @param trackId
         *            the track id
         * @param language
         *            the language
         * @param translationId
         *            the translation id
         * @return the uri
         */
        public static Uri buildUri(String trackId, String language,
                String translationId) {
            // Gives translations/<trackId>/<language>/<translationId>. Uri.Builder encodes each
            // argument as one path segment.
            return contentUri.buildUpon().appendPath(trackId)
                    .appendPath(language).appendPath(translationId).build();
        }

        /**
         * Gets the locale.
         *
         * @param translationUri
         *            the translation uri
         * @return the locale
         */
        public static String getLocale(Uri translationUri) {
            return translationUri.getPathSegments().get(1);
        }

        /**
         * Gets the track id.
         *
         * @param translationUri
         *            the translation uri
         * @return the track id
         */
        public static String getTrackId(Uri translationUri) {
            return translationUri.getPathSegments().get(2);
        }

        /**
         * Gets the translation id.
         *
         * @param translationUri
         *            the translation uri
         * @return the translation id
         */
        public static String getTranslationId(Uri translationUri) {
            return translationUri.getPathSegments().get(3);
        }
    }

    /**
     * The Class ProfileActivityTable.
     */
    public static class ProfileActivityTable implements BaseColumns {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("profile_activity").build();
    }

    /**
     * The Class SearchSuggestTable.
     */
    public static class SearchSuggestTable {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("search_suggest").build();
    }

    /**
     * The Class Drafts.
     */
    public static class Drafts {

        /** The Constant draftsUri. */
        private static final Uri draftsUri = baseUri.buildUpon()
                .appendPath("drafts").build();


        /**
         * Gets the draft id.
         *
         * @param draftUri
         *            the draft uri
         * @return the draft id
         */
        public static String getDraftId(Uri draftUri) {
            // For drafts/42, segment 0 is "drafts" and segment 1 is "42". A URI with no id segment
            // throws IndexOutOfBoundsException.
            return draftUri.getPathSegments().get(1);
        }


        /**
         * Gets the draft uri.
         *
         * @param draftId
         *            the draft id
         * @return the draft uri
         */
        public static Uri getDraftUri(long draftId) {
            return draftsUri.buildUpon().appendPath(String.valueOf(draftId)).build();
        }
    }

    /**
     * The Class TracksTable.
     */
    public static class TracksTable implements BaseColumns {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("tracks").build();

        /** The Constant starredUri. */
        public static final Uri starredUri = contentUri.buildUpon()
                .appendPath("starred").build();

        /**
         * Builds the track uri.
         *
         * @param trackId
         *            the track id
         * @param subId
         *            the sub id
         * @return the uri
         */
        public static Uri buildTrackUri(String trackId, String subId) {
            // Gives tracks/<trackId>/<subId>. getTrackId reads it back from segment 1 and getSubId
            // from segment 2.
            return contentUri.buildUpon().appendPath(trackId).appendPath(subId)
                    .build();
        }

        /**
         * Gets the track id.
         *
         * @param trackUri
         *            the track uri
         * @return the track id
         */
        public static String getTrackId(Uri trackUri) {
            // Only meaningful for URIs built by buildTrackUri. For the starred or search URIs,
            // segment 1 is "starred" or "search", not a track id.
            return trackUri.getPathSegments().get(1);
        }

        /**
         * Gets the sub id.
         *
         * @param trackUri
         *            the track uri
         * @return the sub id
         */
        public static String getSubId(Uri trackUri) {
            return trackUri.getPathSegments().get(2);
        }

        /**
         * Builds the search uri.
         *
         * @param key
         *            the key
         * @return the uri
         */
        public static Uri buildSearchUri(String key) {
            // The key is encoded as a single segment, so slashes or spaces in it do not add
            // segments.
            return contentUri.buildUpon().appendPath("search").appendPath(key)
                    .build();
        }
    }

    /**
     * The Class PurchasesTable.
     */
    public static class PurchasesTable implements BaseColumns {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("purchases").build();

        /**
         * Builds the purchase uri.
         *
         * @param purchaseId
         *            the purchase id
         * @return the uri
         */
        public static Uri buildPurchaseUri(String purchaseId) {
            // Gives purchases/<purchaseId>, which getPurchaseId reads back from segment 1.
            return contentUri.buildUpon().appendPath(purchaseId).build();
        }

        /**
         * To key.
         *
         * @param purchaseId
         *            the purchase id
         * @return the string
         */
        public static String toKey(String purchaseId) {
            // The key is the raw purchase id, unchanged.
            return purchaseId;
        }

        /**
         * Gets the purchase id.
         *
         * @param purchaseUri
         *            the purchase uri
         * @return the purchase id
         */
        public static String getPurchaseId(Uri purchaseUri) {
            return purchaseUri.getPathSegments().get(1);
        }
    }

    /**
     * The Class ArtistsTable.
     */
    public static class ArtistsTable implements BaseColumns {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("artists").build();

        /** The Constant starredUri. */
        public static final Uri starredUri = contentUri.buildUpon()
                .appendPath("starred").build();

        /**
         * Builds the artist uri.
         *
         * @param artistId
         *            the artist id
         * @param subId
         *            the sub id
         * @return the uri
         */
        public static Uri buildArtistUri(String artistId, String subId) {
            // Gives artists/<artistId>/<subId>, in the same layout as TracksTable.
            return contentUri.buildUpon().appendPath(artistId)
                    .appendPath(subId).build();
        }

        /**
         * Gets the artist id.
         *
         * @param artistUri
         *            the artist uri
         * @return the artist id
         */
        public static String getArtistId(Uri artistUri) {
            // For starredUri, segment 1 is "starred", not an artist id.
            return artistUri.getPathSegments().get(1);
        }

        /**
         * Gets the sub id.
         *
         * @param artistUri
         *            the artist uri
         * @return the sub id
         */
        public static String getSubId(Uri artistUri) {
            return artistUri.getPathSegments().get(2);
        }
    }

    /**
     * The Class SyncDatasTable.
     */
    public static class SyncDatasTable implements BaseColumns {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("sync_datas").build();

        /**
         * Builds the uri.
         *
         * @param syncId
         *            the sync id
         * @return the uri
         */
        public static Uri buildUri(String syncId) {
            // Gives sync_datas/<syncId>, which getSyncId reads back from segment 1.
            return contentUri.buildUpon().appendPath(syncId).build();
        }

        /**
         * Gets the sync id.
         *
         * @param syncDataUri
         *            the sync data uri
         * @return the sync id
         */
        public static String getSyncId(Uri syncDataUri) {
            return syncDataUri.getPathSegments().get(1);
        }
    }

    /**
     * The Class CacheImageUrlsTable.
     */
    public static class CacheImageUrlsTable implements BaseColumns {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("cache_image_urls").build();

        /**
         * Gets the image url id.
         *
         * @param cacheImageUrlUri
         *            the cache image url uri
         * @return the image url id
         */
        public static String getImageUrlId(Uri cacheImageUrlUri) {
            // The bare table URI has no segment 1 and throws IndexOutOfBoundsException.
            return cacheImageUrlUri.getPathSegments().get(1);
        }
    }

    /**
     * The Class FingerprintSearchesTable.
     */
    public static class FingerprintSearchesTable implements BaseColumns {

        /** The Constant contentUri. */
        public static final Uri contentUri = baseUri.buildUpon()
                .appendPath("fingerprint_searches").build();

        /**
         * Builds the uri.
         *
         * @param syncId
         *            the sync id
         * @return the uri
         */
        public static Uri buildUri(String syncId) {
            // Gives fingerprint_searches/<id>, which getFingerprintId reads back from segment 1.
            return contentUri.buildUpon().appendPath(syncId).build();
        }

        /**
         * Gets the fingerprint id.
         *
         * @param fingerpintSearchUri
         *            the fingerpint search uri
         * @return the fingerprint id
         */
        public static String getFingerprintId(Uri fingerpintSearchUri) {
            return fingerpintSearchUri.getPathSegments().get(1);
        }
    }
}
