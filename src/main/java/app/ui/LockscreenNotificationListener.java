/*
 * Tracks the media sessions reported to it and turns the active session's metadata and playback
 * state into a TrackInfo that is pushed to LockscreenService. onActiveMediaControllersChanged
 * takes the first controller's package as the active one and prunes cached metadata for packages
 * no longer listed. onMetadataChanged caches metadata per package and forwards it to
 * MetadataChangeHandler only for the active package. The handler waits 100 ms on message 0 so that
 * a burst of updates collapses into one run, and it holds back playback states that arrive during
 * that wait, so one notification carries both. Every public entry point returns early while the
 * lockscreen is disabled, and all of this state lives on the singleton and its one handler.
 */
package app.ui;

import android.app.Notification;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.ui.lockscreen.LockscreenService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LockscreenNotificationListener {

    /**
     * The one handler owned by the singleton; it also keeps the last built TrackInfo that
     * getTrackInfo returns.
     */
    private MetadataChangeHandler handler;
    /**
     * Latest metadata keyed by controller package name. onMetadataChanged adds an entry for every
     * controller, active or not, and an entry is dropped when its package leaves the active
     * controller list.
     */
    private HashMap<String, MediaMetadata> metadataByPackage;
    /**
     * Package of the first controller in the last non-empty list. It is null after an empty or
     * null list, which makes isActiveController false for every controller.
     */
    private String activePackage;
    private static LockscreenNotificationListener instance;

    /**
     * Creates the instance on first use, so callers need not call createInstance beforehand.
     */
    public static LockscreenNotificationListener getInstance() {
        if (null == instance)
            createInstance();
        return instance;
    }

    public static void createInstance() {
        if (null == instance)
            instance = new LockscreenNotificationListener();
    }

    private LockscreenNotificationListener() {
        handler = new MetadataChangeHandler();
        metadataByPackage = new HashMap<>();
    }

    /**
     * Null until the handler has processed its first metadata message.
     */
    public TrackInfo getTrackInfo() {
        return handler.trackInfo;
    }

    private boolean isActiveController(final MediaController controller) {
        return null != controller &&
                null != activePackage &&
                TextUtils.equals(activePackage, controller.getPackageName());
    }

    /**
     * Compares the notification title with the cached metadata title for the same package, after
     * passing each through buildSortedTitleKey with an empty second part. Example: "Hello, World!"
     * and "hello world" both become "-helloworld", so they match. Returns false when the package
     * has no cached metadata or either title is null or empty, because the key is then null.
     */
    public boolean matchesMetadataTitle(final StatusBarNotification sbn) {
        if (null == sbn || null == metadataByPackage)
            return false;
        else if (metadataByPackage.containsKey(sbn.getPackageName())) {
            final String metadataSortedTitleKey =
                    buildSortedTitleKey(metadataByPackage.get(sbn.getPackageName()).getString(MediaMetadata.METADATA_KEY_TITLE), "");
            final String notificationSortedTitleKey =
                    buildSortedTitleKey(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE), "");
            return null != metadataSortedTitleKey && null != notificationSortedTitleKey
                    && TextUtils.equals(metadataSortedTitleKey, notificationSortedTitleKey);
        } else
            return false;
    }

    /**
     * Builds an order-independent key from two titles: each is reduced to ASCII letters and
     * lowercased, then the two are sorted and joined with a dash. Example: ("Song B", "a-side")
     * and ("a-side", "Song B") both give "aside-songb". Returns null only when both titles are
     * null or empty.
     */
    private String buildSortedTitleKey(final CharSequence title0, final CharSequence title1) {
        if (TextUtils.isEmpty(title0) && TextUtils.isEmpty(title1))
            return null;
        else {
            final List<String> sortedTitles = new ArrayList<>();
            // Digits, spaces, punctuation and non-ASCII letters are dropped, so "Café 2" reduces
            // to "caf" and "123" reduces to an empty string.
            sortedTitles.add((null == title0) ? "" : title0.toString().replaceAll("[^A-Za-z]", "").toLowerCase());
            sortedTitles.add((null == title1) ? "" : title1.toString().replaceAll("[^A-Za-z]", "").toLowerCase());
            // Sorting is what makes the key independent of argument order.
            Collections.sort(sortedTitles);
            return new StringBuilder(sortedTitles.get(0)).append("-").append(sortedTitles.get(1)).toString();
        }
    }

    /**
     * Called when active process media controllers change
     *
     * @param context     The context
     * @param controllers The new process active media controllers
     */
    public void onActiveMediaControllersChanged(final Context context,
                                                final List<MediaController> controllers) {
        // Nothing is cached or cleared while the lockscreen is disabled, so state from before it
        // was disabled stays until a call arrives with it enabled.
        if (null == context || !LockscreenManager.isLockscreenEnabled(context))
            return;
        AppLogger.debug("LockscreenNotificationListener", "onActiveMediaControllersChanged - controllers: " + controllers);
        boolean okToRemove;
        // A null or empty list means no session is active, so all cached metadata and the active
        // package are forgotten.
        if (null == controllers || controllers.isEmpty()) {
            metadataByPackage.clear();
            activePackage = null;
        } else {
            // Only the first controller becomes active; the others just keep their cached
            // metadata.
            activePackage = controllers.get(0).getPackageName();
            AppLogger.debug("LockscreenNotificationListener", "onActiveMediaControllersChanged: " + activePackage);
            // The loop iterates over a copy of the key set because it removes entries, which would
            // otherwise throw ConcurrentModificationException from the HashMap iterator. A package
            // stays only if some controller in the new list has the same package name.
            for (String flPackage : new ArrayList<>(metadataByPackage.keySet())) {
                okToRemove = true;
                for (MediaController controller : controllers) {
                    if (TextUtils.equals(flPackage, controller.getPackageName()))
                        okToRemove = false;
                }
                if (okToRemove)
                    metadataByPackage.remove(flPackage);
            }
        }
    }

    /** Handle a notification that the media metadata for a media controller has changed
     *
     * @param context The context
     * @param controller The control whose metadata has changed
     * @param metadata The new metadata
     */
    public void onMetadataChanged(final Context context,
                                  final MediaController controller,
                                  final MediaMetadata metadata) {
        if (null == context || null == controller || null == metadata ||
                !LockscreenManager.isLockscreenEnabled(context))
            return;
        // Metadata is cached before the active check. A non-active package's latest metadata is
        // then available to matchesMetadataTitle, and to onPlaybackStateChanged once that package
        // becomes active.
        metadataByPackage.put(controller.getPackageName(), metadata);
        if (!isActiveController(controller))
            return;
        handler.handleMetadataChange(context, controller, metadata);
    }


    /**
     * Notify the handler that the playback state has changed for the
     * current process media controller.
     *
     * @param context The current context
     * @param controller The controller whose playback state has changed
     * @param state The new playback state
     */
    public void onPlaybackStateChanged(final Context context,
                                       final MediaController controller,
                                       final PlaybackState state) {
        if (null == context || null == controller || null == state ||
                !LockscreenManager.isLockscreenEnabled(context))
            return;
        if (!isActiveController(controller))
            return;
        // Passes the cached metadata for this package, which is null if none has arrived yet.
        handler.handlePlaybackStateChange(
                context,
                controller,
                metadataByPackage.get(controller.getPackageName()),
                state);
    }

    /**
     * Debounces metadata for the active controller and builds trackInfo from it when message 0
     * runs. pendingMetadata and pendingState hold input that is not yet processed;
     * processedMetadata is the last metadata turned into trackInfo.
     */
    static class MetadataChangeHandler extends WeakHandler {
        /**
         * Set from the first context seen and never replaced; it is a weak reference, so the
         * handler does not keep that context alive.
         */
        WeakReference<Context> contextRef;
        MediaController controller;
        MediaMetadata pendingMetadata;
        MediaMetadata processedMetadata;
        TrackInfo trackInfo;
        PlaybackState pendingState;

        private MetadataChangeHandler() {}

        private void handleMetadataChange(final Context context,
                                          final MediaController controller,
                                          final MediaMetadata metadata) {
            if (null == context || null == controller || null == metadata)
                return;
            AppLogger.debug("LockscreenNotificationListener.MetadataChangeHandler", "onMetadataChange: " + controller.getPackageName());
            // Removing the queued message first restarts the 100 ms wait, so several updates in
            // quick succession produce a single handleMessage run with only the latest metadata.
            removeMessages(0);
            if (null == contextRef)
                contextRef = new WeakReference<>(context);
            this.controller = controller;
            pendingMetadata = metadata;
            sendEmptyMessageDelayed(0, 100L);
        }

        private void handlePlaybackStateChange(final Context context,
                                               final MediaController controller,
                                               final MediaMetadata metadata,
                                               final PlaybackState state) {
            // Nothing is sent until a first metadata message has created trackInfo.
            if (null == context || null == controller || null == state || null == trackInfo)
                return;
            if (null == contextRef)
                contextRef = new WeakReference<>(context);
            AppLogger.debug("LockscreenNotificationListener.MetadataChangeHandler", "onPlaystateChange [" + controller.getPackageName() + ", " +
                    (state.getState() == PlaybackState.STATE_PLAYING) + "]");
            // A state from a different package than the last handled controller first queues that
            // package's cached metadata, so the track fields switch source before the state is
            // applied. If that metadata is null, handleMetadataChange returns without queuing
            // anything.
            if (!TextUtils.equals(controller.getPackageName(), this.controller.getPackageName()))
                handleMetadataChange(context, controller, metadata);
            // While a metadata message is queued, the state is held in pendingState so that it
            // lands on the new track rather than the old one; only the latest held state is kept.
            if (hasMessages(0))
                pendingState = state;
            else {
                trackInfo.updateFromPlaybackState(state);
                LockscreenService.notifyMediaControllerAction(context, trackInfo);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            try {
                // Returns without work when the context has been collected or no metadata has been
                // handed over.
                final Context context = (null == contextRef) ? null : contextRef.get();
                if (null == context || null == controller ||  null == pendingMetadata)
                    return super.handleMessage(msg);
                AppLogger.debug("LockscreenNotificationListener.MetadataChangeHandler", "handleMessage");
                // Rebuilds trackInfo when nothing has been processed yet, when the last processed
                // metadata lacks album, artist or title, or when any of those three differs in the
                // pending metadata. Otherwise only a held state is applied. Example: a repeat of
                // the same complete metadata with no held state sends nothing.
                if (null == processedMetadata ||
                        // the last processed metadata is incomplete
                        TextUtils.isEmpty(processedMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM)) ||
                        TextUtils.isEmpty(processedMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST)) ||
                        TextUtils.isEmpty(processedMetadata.getString(MediaMetadata.METADATA_KEY_TITLE)) ||
                        // or the metadata has changed
                        (null != pendingMetadata &&
                                (!TextUtils.equals(pendingMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM), processedMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM)) ||
                                !TextUtils.equals(pendingMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST), processedMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST)) ||
                                !TextUtils.equals(pendingMetadata.getString(MediaMetadata.METADATA_KEY_TITLE), processedMetadata.getString(MediaMetadata.METADATA_KEY_TITLE))))) {
                    processedMetadata = pendingMetadata;
                    if (null == trackInfo)
                        trackInfo = new TrackInfo();
                    trackInfo.track = processedMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                    trackInfo.album = processedMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
                    trackInfo.artist = processedMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                    trackInfo.duration = processedMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                    trackInfo.source = controller.getPackageName();
                    // Playing is assumed here; a held state applied below can still change it.
                    trackInfo.playing = true;
                    try {
                        // The session's art URI is preferred, and saveArtwork writes the bitmap
                        // only when there is none. An exception here is only printed, so the
                        // remaining fields are still sent.
                        if (LockscreenManager.isLockscreenEnabled(context) && LockscreenSettings.isArtworkBackground(context)) {
                            trackInfo.artworkUri = processedMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
                            if (null == trackInfo.artworkUri)
                                trackInfo.artworkUri = saveArtwork(context, processedMetadata);
                        } else
                            trackInfo.artworkUri = null;
                    } catch (Exception oops) {
                        oops.printStackTrace();
                    }
                    // Falls back to the album artist when the artist tag is empty.
                    if (TextUtils.isEmpty(trackInfo.artist))
                        trackInfo.artist = processedMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
                    // The held state is applied after the new track fields so that it overrides
                    // the playing flag set above, and it is then cleared so it is not applied
                    // twice.
                    if (null != pendingState) {
                        trackInfo.updateFromPlaybackState(pendingState);
                        pendingState = null;
                    }
                    LockscreenService.notifyMediaControllerAction(context, trackInfo);
                } else if (null != pendingState) {
                    trackInfo.updateFromPlaybackState(pendingState);
                    pendingState = null;
                    LockscreenService.notifyMediaControllerAction(context, trackInfo);
                }
            } catch (Exception oops) {
                // A failure while building or sending is logged together with the current track
                // instead of propagating out of handleMessage.
                oops.printStackTrace();
                ScrobbleLogger.logException(oops);
                ScrobbleLogger.logScrobbledSong(trackInfo);
            }
            return super.handleMessage(msg);
        }
    }

    /**
     * Writes the session's album art (or, failing that, its art) into the cache and returns a
     * file URI for it, so the lockscreen can load it like any other artwork URI. Each track gets
     * its own file name, so an image cache keyed by URI never shows a previous cover; the older
     * files are deleted. Returns null when the metadata carries no bitmap or writing fails.
     */
    static String saveArtwork(Context context, MediaMetadata metadata) {
        if (context == null || metadata == null) {
            return null;
        }
        android.graphics.Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (bitmap == null) {
            bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        }
        if (bitmap == null) {
            return null;
        }
        final java.io.File dir = new java.io.File(context.getCacheDir(), "lockscreen_artwork");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The file name comes from the hash of "artist|album|title". Example: artist A, album B
        // and title C give the key "A|B|C", and a missing tag appears as "null" in the key; the
        // same track therefore reuses one file name.
        final String key = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) + "|"
                + metadata.getString(MediaMetadata.METADATA_KEY_ALBUM) + "|"
                + metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        final java.io.File file = new java.io.File(dir, "artwork_" + Integer.toHexString(key.hashCode()) + ".jpg");
        // Cleanup runs before the write, and a delete that fails is ignored.
        final java.io.File[] old = dir.listFiles();
        if (old != null) {
            for (java.io.File f : old) {
                if (!f.equals(file)) {
                    f.delete();
                }
            }
        }
        java.io.FileOutputStream out = null;
        try {
            out = new java.io.FileOutputStream(file);
            // Writes JPEG at quality 90. A false result deletes the partly written file so that no
            // broken image is left under that name.
            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
            return android.net.Uri.fromFile(file).toString();
        } catch (java.io.IOException e) {
            AppLogger.errorWithThrowable("LockscreenNotificationListener", "cannot save artwork", e);
            return null;
        } finally {
            // Close errors are swallowed; the URI computed in the try block is still returned.
            if (out != null) {
                try { out.close(); } catch (java.io.IOException ignored) { }
            }
        }
    }
}
