/*
 * Tracks the system's active media sessions and turns their metadata and playback-state callbacks
 * into TrackInfo updates for a SessionCallback. start registers a listener for session changes and
 * seeds the list from the sessions already active. Each new session's controller gets a
 * ControllerCallback and is kept in a copy-on-write list that the callbacks and the transport
 * methods share. The inherited track is the object being updated. lastTrack remembers the last one
 * for duplicate suppression and outlives a session's end. togglePlayback and the skip methods find
 * a controller by package name and do nothing when none matches.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.text.TextUtils;

import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionListener extends NotificationListenerBase {
    /**
     * Copy-on-write, so callbacks can add or remove entries while another thread iterates. It is
     * null until start runs.
     */
    private CopyOnWriteArrayList<MediaController> controllers;
    /**
     * Weak, so the context can still be collected; once it has been, each use passes null onward.
     */
    private WeakReference<Context> contextRef;
    /**
     * onMetadataChanged sets this to the same object as track, so it reflects the most recently
     * applied metadata. onSessionDestroyed clears track but not this.
     */
    private TrackInfo lastTrack;
    private SessionCallback callback;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void start(Context context, MXMNotificationListenerService service, SessionCallback callback) {
        this.callback = callback;
        this.controllers = new CopyOnWriteArrayList<>();
        this.contextRef = new WeakReference<>(context);
        // The notification listener service's component is what grants this app access to other
        // apps' sessions.
        final ComponentName component = new ComponentName(context, MXMNotificationListenerService.class);
        final MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mediaSessionManager != null) {
            mediaSessionManager.addOnActiveSessionsChangedListener(new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> controllers) {
                    StringBuilder sb = new StringBuilder();
                    for (MediaController mediaController : controllers) {
                        sb.append(mediaController.getPackageName()).append(", ");
                    }
                    AppLogger.info("MXMNotificationListener.onActiveSessionsChanged", "controllers = " + sb);

                    updateControllers(controllers);
                }
            }, component);
            // The listener reports only later changes, so sessions already active are added here.
            updateControllers(mediaSessionManager.getActiveSessions(component));
        }
    }

    @Override
    public void stop() {
        try {
            // If start never ran, controllers is null; the exception is caught and logged.
            controllers.clear();
            track = null;
            lastTrack = null;
        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }
    }

    @Override
    public void togglePlayback(String source) {
        final MediaController controller = findController(source);
        if (controller != null) {
            // A missing playback state counts as not playing, so the controller is told to play.
            if (controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING)
                controller.getTransportControls().pause();
            else
                controller.getTransportControls().play();
        }
    }

    @Override
    public void skipPrevious(String source) {
        final MediaController controller = findController(source);
        if (controller != null) {
            controller.getTransportControls().skipToPrevious();
        }
    }

    @Override
    public void skipNext(String source) {
        final MediaController controller = findController(source);
        if (controller != null) {
            controller.getTransportControls().skipToNext();
        }
    }

    /**
     * Matches by package name and returns the first hit, so with two sessions from one package
     * only the one added first is controlled. A miss is reported to the callback as an ended
     * session before null is returned.
     */
    private MediaController findController(String source) {
        for (MediaController c : controllers) {
            if (TextUtils.equals(source, c.getPackageName())) {
                return c;
            }
        }
        if (callback != null) {
            callback.onSessionEnded(source);
        }
        return null;
    }

    /**
     * Unlike the base class default of true, a source with no held controller is inactive here.
     */
    @Override
    public boolean isSessionActive(String source) {
        for (MediaController c : controllers) {
            if (TextUtils.equals(source, c.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateControllers(List<MediaController> new_controllers) {
        if (new_controllers == null) {
            return;
        }

        // Preferences receive the list exactly as the system reported it.
        ScrobbledPreferences.getInstance().updateActiveControllers(contextRef == null ? null : contextRef.get(), new_controllers);

        // Controllers are only added here. A session missing from a later list stays in
        // controllers until its onSessionDestroyed runs.
        for (MediaController c : new_controllers) {
            // Only controllers whose session is not already held get a ControllerCallback, so
            // repeated change events do not stack callbacks.
            if (!containsSession(c)) {
                c.registerCallback(new ControllerCallback(c));
                controllers.add(c);
            }
        }
    }

    private boolean containsSession(MediaController controller) {
        for (MediaController c : controllers) {
            // Compared by session token, so two sessions from the same package are still told
            // apart.
            if (c.getSessionToken().equals(controller.getSessionToken())) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class ControllerCallback extends MediaController.Callback {

        private MediaController controller;

        ControllerCallback(MediaController mediaController) {
            this.controller = mediaController;
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            try {
                ScrobbledPreferences.getInstance().updateMetadata(contextRef != null ? contextRef.get() : null, controller, metadata);

                final String oldAlbum = lastTrack != null ? lastTrack.album : null;
                final String oldArtist = lastTrack != null ? lastTrack.artist : null;
                final String oldTitle = lastTrack != null ? lastTrack.track : null;

                // The update is skipped when metadata is null or when album, artist and title all
                // match lastTrack, so a change in duration alone is ignored. Example: lastTrack is
                // (A, B, C) and the metadata brings (A, B, D); the title differs, so the update
                // goes through.
                if (metadata == null
                        || TextUtils.equals(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM), oldAlbum)
                        && TextUtils.equals(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), oldArtist)
                        && TextUtils.equals(metadata.getString(MediaMetadata.METADATA_KEY_TITLE), oldTitle)) {
                    AppLogger.debug("MXMNotificationListener", "onMetadataChanged - IGNORED");
                    return;
                }

                // An existing track is reused, so the fields below overwrite it in place, and
                // lastTrack is the same object.
                if (track == null) {
                    track = new TrackInfo();
                }
                lastTrack = track;

                track.track = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                track.album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
                track.artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                track.duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                track.source = controller.getPackageName();
                // New metadata counts as playing until a playback-state callback says otherwise.
                track.playing = true;

                // An empty or missing artist falls back to the album artist, which may itself be
                // null.
                if (TextUtils.isEmpty(track.artist)) {
                    track.artist = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
                }

                if (callback != null) {
                    callback.onTrackUpdated(track);
                }

                AppLogger.debug("MXMNotificationListener.onMetadataChanged", track.toString());
            } catch (Exception e) {
                AppLogger.errorWithThrowable("MXMNotificationListener", "error while processing 'onMetadataChanged' event", e);
                ScrobbleLogger.logException(e);
                ScrobbleLogger.logScrobbledSong(track);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            try {
                // There is nothing to update before the first metadata arrives. After a session
                // ends, track is restored from lastTrack.
                if (track == null && lastTrack == null) {
                    return;
                }
                if (track == null) {
                    track = lastTrack;
                }

                ScrobbledPreferences.getInstance().updatePlaybackState(contextRef != null ? contextRef.get() : null, controller, state);

                // The update time is stored as reported, in the elapsed-realtime base, without the
                // wall-clock conversion that TrackInfo.updateFromPlaybackState applies.
                track.position = state.getPosition();
                track.positionTimestamp = state.getLastPositionUpdateTime();
                // Buffering, paused and every other state count as not playing.
                track.playing = state.getState() == PlaybackState.STATE_PLAYING;

                if (callback != null) {
                    callback.onPlaybackStateUpdated(track);
                }

                AppLogger.debug("MXMNotificationListener.onPlaybackStateChanged", track.toString());
            } catch (Exception e) {
                AppLogger.errorWithThrowable("MXMNotificationListener", "error while processing 'onPlaybackStateChanged' event", e);
                ScrobbleLogger.logException(e);
                ScrobbleLogger.logScrobbledSong(track);
            }
        }

        @Override
        public void onSessionDestroyed() {
            try {
                AppLogger.info("MXMNotificationListener", "media controller " + controller.getPackageName() + " no longer active, removing");

                // The callback is told before the controller is removed, so at that moment the
                // controller is still in the list.
                if (callback != null) {
                    callback.onSessionEnded(controller.getPackageName());
                }

                controllers.remove(controller);
                controller = null;
                // track is cleared but lastTrack is kept, so a later session bringing the same
                // album, artist and title is still ignored as a duplicate.
                track = null;

                ScrobbledPreferences.getInstance().updateActiveControllers(contextRef == null ? null : contextRef.get(), controllers);

            } catch (Exception e) {
                e.printStackTrace();
                ScrobbleLogger.logException(e);
            }
        }
    }

}
