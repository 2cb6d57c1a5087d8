package app.ui;

import android.content.Context;

import com.landalor.android.model.MXMCoreSnippet;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;

/**
 * A simple Snippet caching wrapper around {@link SnippetCache}
 */
public class SnippetCacheHelper {

    // the main cache instance
    private static SnippetCache<MXMCoreSnippet> snippetCache = new SnippetCache<>();

    /**
     * Takes the snippet for a track from cache if available, otherwise fetches it
     * and caches it for later requests
     */
    public static void attachSnippet(final Context context,
            final ModelTrack track) {
        // Without a context, a track or the track's fields there is no id to cache under, so
        // nothing happens.
        if (context == null || track == null || track.initFields() == null) {
            return;
        }

        final long trackId = track.initFields().getTrackId();

        // A snippet already on the track replaces the cached entry for that id.
        if (!track.hasSnippet()) {
            // no snippet in 'track'

            if (snippetCache.getLoadTime(trackId) >= 0) {
                // there's a cached snippet
                track.setSnippet(snippetCache.get(trackId));
            } else {
                // no cached snippet either, fetch it
                track.fetchLyrics(context, new MXMTurkey(RequestPriority.FOREGROUND));
                // Stores whatever the fetch left on the track, so later calls for this id read the
                // cache.
                snippetCache.put(trackId, track.getSnippet());
            }
        } else {
            // there was a snippet in 'track'
            // update the cache
            snippetCache.put(trackId, track.getSnippet());
        }
    }
}
